/*
 * Persistent entity that carries only the id and label inherited from Labeled.
 */
package com.lorrenix.core.domain;

import javax.persistence.Entity;

@Entity
public class ConnectionInfo
extends Labeled
{
	private static final long serialVersionUID = -8087196110849082162L;
}
