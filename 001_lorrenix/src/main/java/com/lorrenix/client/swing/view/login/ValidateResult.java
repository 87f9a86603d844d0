/*
 * Holds the outcome of a login check: whether the account is new, sync is enabled, and the check
 * ran online; all three default to false.
 */
package com.lorrenix.client.swing.view.login;

public class ValidateResult {

	public boolean newUser = false;
	public boolean syncEnabled = false;
	public boolean online = false;

	public ValidateResult() {
	}

	public ValidateResult(boolean newUser, boolean syncEnabled, boolean online) {
		super();
		this.newUser = newUser;
		this.syncEnabled = syncEnabled;
		this.online = online;
	}

}
