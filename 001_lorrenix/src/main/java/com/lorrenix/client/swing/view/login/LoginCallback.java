package com.lorrenix.client.swing.view.login;

/**
 * A callback interface to notify caller when user tries to login 
 * (not necessarily successfully).
 */
public interface LoginCallback {
	
	/**
	 * Called after each login attempt, whether it succeeded or failed.
	 */
	public void callback();
	
}
