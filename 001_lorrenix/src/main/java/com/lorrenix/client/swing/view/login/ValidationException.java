package com.lorrenix.client.swing.view.login;

/**
 * A taged {@link Exception} that signalizes validation failed.
 * 
 */
public class ValidationException extends Exception {

	public ValidationException() {
		super();
	}

	/**
	 * Used to wrap an IOException whose cause is an unrecoverable key.
	 */
	public ValidationException(Exception e) {
		super(e);
	}

	public ValidationException(String string) {
		super(string);
	}

}
