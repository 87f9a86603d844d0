package com.lorrenix.core.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AbstractConfiguration {
    private static final Logger log = Logger.getLogger(AbstractConfiguration.class);
    public static final int SYSTEM_VERSION = 17;
    private final Map<String, Properties> propsMap = new HashMap<String, Properties>();
    public static final boolean DEVEL = Boolean.parseBoolean(System.getProperty("lorrenix.devel_mode", "false"));

    public String getProperty(String file, String property) { return getProperty(file, property, null); }

    public String getProperty(String file, String property, String defaultValue) {
        Properties props = getProperties(file);
        // If a system property by this name is set, use it instead
        String prop = System.getProperty(property, defaultValue);
        if (prop != null) {
            return prop;
        }

        return props.getProperty(property, defaultValue);
    }
    public String getDualProperty(String iniFile, String propFile, String property) {
        return getDualProperty(iniFile, propFile, property, null);
    }

    public String getDualProperty(String iniFile, String propFile, String property, String defaultValue) {
        Properties props;
        // If a system property by this name is set, use it instead
        String prop = System.getProperty(property);
        if (prop != null) {
            return prop; // we have the property found in the System properties
        }
        try {
            //first try to read from local dir
            props = getProperties(iniFile, false);  //the property file must exist here
            if (props!=null) {
                prop = props.getProperty(property);
                if (prop!=null) {
                    return prop;  // we have the property found in the iniFile
                }
            }
        } catch (Exception ex){
            //if exception returned (no file found) - try to read from classpath
        }
        //if no data was retrieved from the local directory search the class path
        props = getProperties(propFile);
        return props.getProperty(property, defaultValue);
    }


    private Properties getProperties(String file) { return getProperties(file, true);}

    private Properties getProperties(String file, boolean isResource) {
        Properties props = propsMap.get(file);
        if(props == null) {
            props = new Properties();
            propsMap.put(file, props);
            try {
                InputStream is;
                if (isResource) {
                    is = getInputStream(file);
                } else {
                    is = new FileInputStream(file);
                }
                props.load(is);
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    if(System.getProperty((String)entry.getKey()) == null) {
                        System.setProperty((String)entry.getKey(), (String)entry.getValue());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Error reading " + file, e);
            }
        }

        return props;
    }

    public void setProperty(String file, String property, String value) {
        Properties props = getProperties(file);
        props.setProperty(property, value);
        System.setProperty(property, value);
    }

    public InputStream getInputStream(String file) throws Exception {
        return AbstractConfiguration.class.getResourceAsStream(file);
    }

}
