package com.lorrenix.client.swing;

import com.lorrenix.client.swing.view.login.LoginService;
import com.lorrenix.client.swing.view.login.improved.ImprovedLoginService;
import com.lorrenix.client.swing.view.preferences.model.NetworkSettings;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.util.AbstractConfiguration;
import com.lorrenix.core.util.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the holder idiom: INSTANCE is created on the first getInstance call, and the JVM makes that
 * class initialisation thread-safe.
 */
public class Configuration extends AbstractConfiguration {

	private static final Log log = LogFactory.getLog(Configuration.class);
	
	/** Lazily created singleton instance. */
	private static class Holder {
		private static final Configuration INSTANCE = new Configuration();
	}
	public static Configuration getInstance() {  
		return Holder.INSTANCE;  
	} 

	public static final String KEY_STORE_URL = "keys.url";

	public static final String TGT_PROPERTIES = "/tgt.properties";
	public static final String INI_FILE = "lorrenix.ini";
	
	private NetworkSettings network;
	
	/**
	 * These constants are resolved once, during class initialisation, from lorrenix.ini and the
	 * classpath resource /tgt.properties. Later edits to those files need a restart.
	 */
	public static final String LOGIN_SERVER = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "loginserver.url");
	public static final String STORE_URL 	= getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, KEY_STORE_URL);
	/**
	 * Integer.parseInt throws NumberFormatException if the key is missing or not numeric. That fails
	 * class initialisation, and Configuration cannot be used at all.
	 */
	public static final int BASE64_SIZE 		= Integer.parseInt(getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "sync.size.base64"));
	public static final int CHUNK_SIZE 		= Integer.parseInt(getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "sync.size.chunk"));
	public static final String SYNC_URL 		= getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "sync.url");
	public static final String REGISTER_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "loginserver.register");
	public static final String ACTIVATE_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "loginserver.activate");
	
	public static final String PROPERTY_DB_URL = "hibernate.connection.url";
	public static final String PROPERTY_HBM2DDL = "hbm2ddl.auto.mode";
	
	public static final String LATEST_VERSION_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "version.url");
	public static final String VERSION_CHANGES_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "version.changes.url");
	public static final String UPGRADE_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "upgrade.url");
	public static final String UPGRADE_FILES_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "upgrade.files.url");
	public static final String UPGRADE_DOWNLOAD_URL = getInstance().getDualProperty(INI_FILE, TGT_PROPERTIES, "upgrade.download.url");
	public static final String VERSION_INFO_FILE = "version_info.txt";
	
	/**
	 * getVersionString logs through log, so this field must stay declared after log. Otherwise log
	 * is still null when it runs.
	 */
	public static final String VERSION_STRING = getVersionString();
	
	private static String getVersionString() {
		// Lookup order is the jar resource first, then a file of the same name by relative path,
		// then "SNAPSHOT".
		String version = "SNAPSHOT";

		version = FileUtil.loadResource("/"+VERSION_INFO_FILE); // local resource?
		if (version==null) {
			log.warn("Unable to load "+Configuration.VERSION_INFO_FILE+" from .jar. Trying from the filesystem.");
			// from the local file?
			version = FileUtil.loadFile(VERSION_INFO_FILE);
			if (version==null) {
				log.warn("Unable to load "+Configuration.VERSION_INFO_FILE+" from the filesystem. Defaulting version to SNAPSHOT.");
				version = "SNAPSHOT";
			}
		} else {
			log.debug("Version: "+version);
		}
		return version;
	}

	public static final int CLIENT_VERSION = 17; 

	public static final int BACKUP_FORMAT_VERSION = 1;
	public static final String SYSTRAY_TOOLTIP_POSTFIX = getInstance().getDualProperty(INI_FILE,TGT_PROPERTIES,"lorrenix.systray.posttext","");
	
	/**
	 * Returns null until setNetworkSettings has been called. The stack trace is logged to show
	 * which caller asked too early.
	 */
	public final NetworkSettings getNetworkSettings() {
		if (network==null) {
			log.error("Network settings not configured!",new Exception("Network settings not configured!"));
		}
		return network;
	}

	/** Applies the given network settings; does not reload them from persistent storage.
	 * @param newNetworkSettings
	 */
	public final void setNetworkSettings(NetworkSettings newNetworkSettings) {
		// newNetworkSettings must not be null, because setEnv is called on it immediately.
		this.network = newNetworkSettings;
		this.network.setEnv();
	}
	/** reload the network settings from the stored client property and apply them. */
	public void reloadNetworkSettings() {
		String prop = LorreNix.getUIService().getClientProperty("tgt.networksettings");
		NetworkSettings network = new NetworkSettings();
		network.setConfString(prop);
		setNetworkSettings(network);
		// also ensure that any attempts to authenticate from now will not use the old client settings (e.g. proxy users)
		LoginService ls = ServiceLocator.findService(ImprovedLoginService.class);
		// The cached client info is dropped only when the login service is registered. Otherwise
		// no cache is cleared.
		if (ls!=null) {
			ls.getLsc().discardClientInfo();
		}
	}
}
