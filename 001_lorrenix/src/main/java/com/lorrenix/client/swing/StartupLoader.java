/*
 * Prepares the startup environment once, through an eagerly created singleton. The constructor
 * logs every system property, then loads lorrenix.ini through FileUtil and copies its entries into
 * system properties. It then takes the store folder from Configuration.STORE_URL, expands a
 * leading "~" to user.home, and creates the directory if it is absent. An unreadable ini is logged
 * and skipped. A null STORE_URL or a failed mkdirs throws a RuntimeException, which at class load
 * would surface as an initialization error.
 */
package com.lorrenix.client.swing;

import com.lorrenix.core.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * Loads initial properties from a lorrenix.ini in the installation dir
 * 
 *
 */
public class StartupLoader {

    /**
     * Built when the class initializes, so the ini loading and directory creation happen once on
     * first use. The public constructor still lets callers repeat them.
     */
    private static final StartupLoader instance = new StartupLoader();

    public static final StartupLoader getInstance() {
        return instance;
    }
 
    private static void loginfo(String msg) {
        LogFactory.getLog(StartupLoader.class).info(msg);
    }

    public StartupLoader() {

        Properties props = new Properties();

        try {

            loginfo("Starting LorreNix with system properties:");
            for (Iterator<?> it2 = System.getProperties().entrySet().iterator(); it2.hasNext();) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it2.next();
                loginfo(entry.getKey() + "->" + entry.getValue());
            }

            loginfo("Loaded init properties from lorrenix.ini.");
            // A null result means the file was not found, which is logged instead of treated as an
            // error.
            String ini = FileUtil.loadData("lorrenix.ini", false, false);
            if (ini != null) {

                props.load(new StringReader(ini));
                Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
                for (; it.hasNext();) {
                    Map.Entry<?, ?> entry = it.next();
                    // Concatenating with "" turns each key and value into a String.
                    String key = entry.getKey() + "";
                    String value = entry.getValue() + "";
                    // Entries with an empty key or value are skipped. Other entries overwrite any
                    // system property of the same name.
                    if (key.length() > 0 && value.length() > 0) {
                        System.setProperty(key, value);
                    }
                }
                LogFactory.getLog(StartupLoader.class).info("Loaded init properties from lorrenix.ini.");
            } else {
                LogFactory.getLog(StartupLoader.class).info("lorrenix.ini not found in program folder.");
            }

        } catch (IOException e) {
            LogFactory.getLog(StartupLoader.class).info("Failure to load lorrenix.ini. Skipping.", e);
        }

        String url = Configuration.STORE_URL;
        if (url == null) {
            throw new RuntimeException("keys.url not configured!");
        }

        setStoreFolder(url.trim());
        // Only a leading "~" is expanded, e.g. "~/.lorrenix" with user.home "/home/u" becomes
        // "/home/u/.lorrenix".
        if (getStoreFolder().startsWith("~")) {
            setStoreFolder(System.getProperty("user.home") + getStoreFolder().substring(1));
        }

        File f = new File(getStoreFolder());
        boolean exists = f.exists();
        LogFactory.getLog(StartupLoader.class).info("Using store directory: " + getStoreFolder() + ". " + (exists ? "Directory already exists." : "Directory does not yet exist! Creating dir."));

        // mkdirs also creates missing parent directories; if it returns false, startup stops with
        // an exception.
        if (!exists) {
            if (!f.mkdirs()) {
                String errMsg = "Failed to create neccessary startup directory!";
                LogFactory.getLog(StartupLoader.class).error(errMsg);
                throw new RuntimeException(errMsg);
            } else {
                LogFactory.getLog(StartupLoader.class).info(".. directory created.");
            }
        }
    }

    /**
     * Set by the constructor after tilde expansion; the setter replaces it without any expansion.
     */
    private String storeFolder;

    public void setStoreFolder(String storeFolder) {
        this.storeFolder = storeFolder;
    }

    public String getStoreFolder() {
        return storeFolder;
    }
 
}
