/*
 * Wraps a Properties object that can be built from, or merged with, text in properties-file syntax
 * and written back out as key=value lines. The String constructor and putToProperties both parse
 * through loadProperties, which treats null text as empty.
 */
package com.lorrenix.core.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;

public class PropertiesResolver {
    private Properties properties;

    public PropertiesResolver(String properties) throws IOException {
        setProperties(loadProperties(properties));
    }

    /**
     * if properties are not initliazed it will create new <code>Properties</code> object.
     */
    public PropertiesResolver(Properties properties) {
        // A null argument is replaced by an empty Properties, so getProperties never returns null
        // after this constructor.
        if (properties == null) {
            setProperties(new Properties());
        } else {
            setProperties(properties);
        }
    }

    public void putToProperties(String propertiesString) throws IOException {
        Properties properties = loadProperties(propertiesString);
        // putAll overwrites keys that are already present, so later text wins; holding a=1 and
        // merging a=2 leaves a=2.
        getProperties().putAll(properties);
    }

    /**
     * @return properties in properties file format
     */
    public String propertiesToString() {
        StringBuilder sb = new StringBuilder();

        // stringPropertyNames also includes keys from defaults, and its iteration order is
        // unspecified.
        Iterator<String> iterator = getProperties().stringPropertyNames().iterator();
        while (iterator.hasNext()) {
            String key  = iterator.next();
            String val = getProperties().getProperty(key);
            // Lines are joined by a newline with none at the end; keys a and b give a=1, a newline
            // and b=2, while an empty set gives an empty string.
            if(iterator.hasNext()) {
                sb.append(key).append("=").append(val).append("\n");
            } else {
                sb.append(key).append("=").append(val);
            }
        }
        return sb.toString();
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads properties from sting. If <code>propertiesString</code> is <code>null</code> return empty <code>Properties</code>.
     * @return <code>Properties</code>
     */
    private Properties loadProperties(String propertiesString) throws IOException {
        if (propertiesString == null) {
            return new Properties();
        } else {
            Properties properties = new Properties();
            // Parsing follows Properties.load rules for comments, separators and escapes.
            properties.load(new StringReader(propertiesString));
            return properties;
        }
    }
}
