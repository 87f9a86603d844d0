/*
 * Lists two contact kinds, EMAIL and SYNC, with no behaviour attached.
 */
package com.lorrenix.core.domain;

public enum ContactType {
	EMAIL,
	SYNC,
}
