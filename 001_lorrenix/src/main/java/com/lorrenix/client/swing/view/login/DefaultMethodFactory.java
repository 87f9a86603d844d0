package com.lorrenix.client.swing.view.login;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Default HTTP Post method factory implementation 
 *
 */
public class DefaultMethodFactory implements MethodFactory
{
	/**
	 * Each call returns a new POST method for the given URL.
	 */
	public PostMethod createMethod(String url) 
	{
		return new PostMethod(url);
	}
}
