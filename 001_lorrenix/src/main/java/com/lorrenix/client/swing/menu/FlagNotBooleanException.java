package com.lorrenix.client.swing.menu;

import com.lorrenix.client.swing.Tr;

/**
 * Thrown by Flags when a flag read as boolean holds another kind of value. Unchecked, like
 * FlagDoesntExistException.
 */
public class FlagNotBooleanException extends RuntimeException {

	public FlagNotBooleanException(String flagName) {
		super(Tr.ERROR_FLAG_NOTBOOLEAN + ": " + flagName);
	}

}
