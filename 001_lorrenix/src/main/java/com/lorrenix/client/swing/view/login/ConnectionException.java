package com.lorrenix.client.swing.view.login;

/**
 * ConnectionException propagates connection related messages and errors 
 * from the remote service to the client application.
 *
 */
public class ConnectionException extends Exception {
	/**
	 * No-message form, for callers that only signal the failure.
	 */
	public ConnectionException() {
		
	}
	/**
	 * The message carries the remote service's error text to the client.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
