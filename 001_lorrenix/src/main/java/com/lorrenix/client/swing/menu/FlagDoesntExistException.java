package com.lorrenix.client.swing.menu;

import com.lorrenix.client.swing.Tr;

/**
 * Thrown by Flags for a flag name that was never declared. Unchecked: callers inside listeners
 * read flags without a try block.
 */
public class FlagDoesntExistException extends RuntimeException {

	public FlagDoesntExistException(String flagName) {
		super(Tr.ERROR_FLAG_NOTFOUND + ": " + flagName);
	}

}
