package com.lorrenix.client.swing.view.login;

/**
 * Thrown for all connection errors, such as timeouts, for example.
 *
 */
public class GeneralCommunicationException extends Exception {
	/**
	 * Wraps the underlying failure as its cause.
	 */
	public GeneralCommunicationException(Exception e) {
    	super(e);
	}
}
