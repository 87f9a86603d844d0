package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * The owner of a user DB. dbVersion is the schema version the migrations bring the DB to, and
 * localProperties holds the user's preferences as serialized Properties.
 */
@Entity
public class User
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				username;
	private int					dbVersion;
	private String				localProperties;

	public User() {
		super();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	// Same length as the migration to DB version 16 gives the column.
	@Column (length = 100000)
	public String getLocalProperties() {
		return localProperties;
	}

	public void setLocalProperties(String localProperties) {
		this.localProperties = localProperties;
	}
}
