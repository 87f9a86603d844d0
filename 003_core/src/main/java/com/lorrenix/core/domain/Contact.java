/*
 * Serializable labeled record that holds a single primary ContactInfo reference; unlike
 * ContactInfo it carries no @Entity annotation.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;

public class Contact
extends Labeled
implements Serializable
{
	private static final long serialVersionUID = -6987921858085143517L;

	private ContactInfo primaryContactInfo;

	public void setPrimaryContactInfo(ContactInfo primaryContactInfo) {
		this.primaryContactInfo = primaryContactInfo;
	}

	public ContactInfo getPrimaryContactInfo() {
		return primaryContactInfo;
	}

}
