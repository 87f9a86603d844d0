/*
 * Typed configuration lookups that first check a property set loaded from the located service's
 * client, then JVM system properties, then the caller's default. Each public fetch method runs the
 * same chain. A key missing from the loaded set is retried in System properties. A value that is
 * absent or only whitespace yields the default. The loaded set is built lazily on first use and
 * kept in a static field until clearCache drops it, so the next lookup loads it again.
 */
package com.lorrenix.core.util;

import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;

import java.io.IOException;
import java.util.Properties;

public final class SystemProperties
{
    /**
     * Null means not loaded yet; it is set by fetchPropertiesFromDb and reset by clearCache.
     */
    private static Properties localPropertiesCache = null;

    public static final int fetchIntProperty(String property, int def)
    {
        String value = fetchPropertyFromDb(property);
        value = (value == null) ? System.getProperties().getProperty(property) : value;
        if (value != null && value.trim().length() > 0)
        {
            // Non-numeric text throws NumberFormatException rather than falling back to def.
            return Integer.parseInt(value.trim());
        }
        return def;
    }

    public static final boolean fetchBooleanProperty(String property, boolean def)
    {
        String value = fetchPropertyFromDb(property);
        value = (value == null) ? System.getProperties().getProperty(property) : value;
        if (value != null && value.trim().length() > 0)
        {
            value = value.trim();

            // Words are matched case-insensitively after trimming; any text outside the six
            // recognised values, such as "on", returns def.
            if ("true".equalsIgnoreCase(value))
            {
                return true;
            }
            if ("yes".equalsIgnoreCase(value))
            {
                return true;
            }
            if ("1".equalsIgnoreCase(value))
            {
                return true;
            }

            if ("false".equalsIgnoreCase(value))
            {
                return false;
            }
            if ("no".equalsIgnoreCase(value))
            {
                return false;
            }
            if ("0".equalsIgnoreCase(value))
            {
                return false;
            }
        }
        return def;
    }

    public static float fetchFloatProperty(String property, float def)
    {
        String value = fetchPropertyFromDb(property);
        value = (value == null) ? System.getProperties().getProperty(property) : value;
        if (value != null && value.trim().length() > 0)
        {
            return Float.parseFloat(value.trim());
        }
        return def;
    }

    public static String fetchString(String key, String def)
    {
        String value = fetchPropertyFromDb(key);
        value = (value == null) ? System.getProperties().getProperty(key) : value;
        if (value != null && value.trim().length() > 0)
        {
            return value.trim();
        }
        return def;
    }

    private static String fetchPropertyFromDb(String property)
    {
        try
        {
            return fetchPropertiesFromDb().getProperty(property, null);
        }
        catch (IOException e)
        {
            // A load failure is printed and treated as a missing key, so the caller falls through
            // to system properties.
            e.printStackTrace();
        }
        return null;
    }

    private static Properties fetchPropertiesFromDb()
        throws IOException
    {
        if (localPropertiesCache == null)
        {
            synchronized (SystemProperties.class)
            {
                // The properties arrive as text from the service's client and are parsed by
                // PropertiesResolver.
                LorreNixService tgtService = ServiceLocator.findService(LorreNixService.class);
                String localProps = tgtService.getClient().getLocalProperties();
                PropertiesResolver resolver = new PropertiesResolver(localProps);
                localPropertiesCache = resolver.getProperties();
                return localPropertiesCache;
            }
        }
        else
        {
            return localPropertiesCache;
        }
    }

    public static void clearCache()
    {
        synchronized (SystemProperties.class)
        {
            localPropertiesCache = null;
        }
    }

}
