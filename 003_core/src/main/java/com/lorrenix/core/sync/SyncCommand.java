/*
 * Lists commands exchanged with the sync server, including paired names like STATUSREQUEST and
 * STATUS.
 */
package com.lorrenix.core.sync;

import java.io.Serializable;

/**
 * Possible sync server commands.
 * 
 */
public enum SyncCommand
	implements Serializable {

	SYNC,
	SHARE,
	REGISTER,
	REVOKE,
	STATUSREQUEST,
	STATUS,
	BUDDIESREQUEST,
	BUDDIES,
	SNAPSHOT_REQUEST
	
}
