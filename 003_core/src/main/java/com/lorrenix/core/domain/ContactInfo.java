/*
 * Persistent entity that adds nothing to the id and label inherited from Labeled.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;

@Entity
public class ContactInfo
extends Labeled
implements Serializable
{
	private static final long serialVersionUID = -6987921858085143517L;

}
