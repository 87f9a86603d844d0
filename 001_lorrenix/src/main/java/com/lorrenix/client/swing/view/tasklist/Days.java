package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.Tr;

/**
 * The days next to today that UIDate shows by name instead of by date.
 */
public enum Days {
	YESTERDAY,
	TODAY,
	TOMORROW;

	/**
	 * Read from Tr on each call, so the name follows the translations loaded at that time.
	 */
	public String getName() {
		switch (this) {
			case YESTERDAY:
				return Tr.YESTERDAY;
			case TODAY:
				return Tr.TODAY;
			case TOMORROW:
				return Tr.TOMORROW;
			default:
				return null;
		}
	}
}
