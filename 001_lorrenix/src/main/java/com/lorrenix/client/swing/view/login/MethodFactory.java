package com.lorrenix.client.swing.view.login;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Creates the HTTP Post methods the login service communication sends.
 *
 */
public interface MethodFactory
{
	/**
	 * Returns a POST method for the given URL.
	 */
	public PostMethod createMethod(String url);
}
