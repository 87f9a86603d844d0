package com.lorrenix.client.swing.menu;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide named flags. The flags below exist from class load on, all false, so panels
 * and actions may read them before anyone has set them. Listeners registered for a flag name
 * hear each change of its value; setting the value it already has notifies nobody.
 */
public class Flags {

	private static final Map<String, Object> flags = new HashMap<String, Object>();

	private static final PropertyChangeSupport listeners = new PropertyChangeSupport(Flags.class);

	static {
		flags.put("loggedIn", Boolean.FALSE);
		flags.put("registerNewUser", Boolean.FALSE);
		flags.put("isActivated", Boolean.FALSE);
	}

	private Flags() {
	}

	public static void addPropertyChangeListener(String flagName, PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(flagName, listener);
	}

	public static boolean getBooleanFlag(String flagName) {
		Object value = getFlag(flagName);
		if (!(value instanceof Boolean)) {
			throw new FlagNotBooleanException(flagName);
		}
		return (Boolean) value;
	}

	/**
	 * Listeners run on the calling thread, after the new value is stored.
	 */
	public static void setBooleanFlag(String flagName, boolean value) {
		boolean oldValue = getBooleanFlag(flagName);
		flags.put(flagName, value);
		listeners.firePropertyChange(flagName, oldValue, value);
	}

	private static Object getFlag(String flagName) {
		if (!flags.containsKey(flagName)) {
			throw new FlagDoesntExistException(flagName);
		}
		return flags.get(flagName);
	}

}
