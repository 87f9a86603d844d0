package com.lorrenix.core.sync;

/**
 * Constants used for server - client sync
 * 
 */
public interface SyncConstants {

	/**
	 * Destination names for sync messages. Client and server must use identical strings.
	 */
	public static final String TGT_SYNC_QUEUE = "LorreNix.Sync.Queue";
	public static final String TGT_SYNC_TOPIC = "LorreNix.Sync.Topic";

	// cname of client
	public static final String PROPERTY_CNAME = "tgtcname";
	// client id
	public static final String PROPERTY_CLIENT = "tgtclient";
	// target client id
	public static final String PROPERTY_TARGET = "tgttarget";
	// revision min and max
	public static final String PROPERTY_REVISION_MIN = "tgtrevisionmin";
	/**
	 * The maximum revision uses the key "tgtrevision" without a suffix. These key strings are what
	 * peers read, so changing one breaks the exchange.
	 */
	public static final String PROPERTY_REVISION_MAX = "tgtrevision";
	// confirmed revision
	public static final String PROPERTY_REVISION_CONFIRMED = "tgtconfirmedrevision";
	// updated objects type and id
	public static final String PROPERTY_ENTITYTYPE = "tgtentitytype";
	/**
	 * Entity type and id are sent as separate properties, and together they identify the updated
	 * object.
	 */
	public static final String PROPERTY_ENTITYID = "tgtentityid";
	// command
	public static final String PROPERTY_COMMAND = "tgtcommand";
	// previous client id
	public static final String PROPERTY_PREVIOUS = "tgtpreviousclient";
	// whether client synchronization active
	public static final String PROPERTY_SYNC_ACTIVE = "tgtsyncactive";
	// server versions
	public static final String PROPERTY_SERVER_VERSION = "tgtserverversion";
	// client versions
	public static final String PROPERTY_CLIENT_VERSION = "tgtclientversion";
	// client signature id
	public static final String PROPERTY_SIGNATURE = "tgtsignature";
	// sync errors, detected at server
	public static final String PROPERTY_SERVER_ERROR = "tgtservererror";
	
}
