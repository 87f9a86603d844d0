package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * This installation, stored in the common DB. Not Identifiable and never synced: its id is a
 * generated number, and an id of 0 marks a client that has not been stored yet. uuid tells this
 * client's sync transactions apart from other clients' ones.
 */
@Entity
public class Client
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private long				id;
	private String				uuid;
	private String				locale;
	private String				localProperties;
	private String				lastUsername;
	private String				lastPassword;

	public Client() {
		super();
	}

	@Id
	@GeneratedValue (strategy = GenerationType.IDENTITY)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The language code of the UI, e.g. "de"; null keeps the default language.
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	@Column (length = 100000)
	public String getLocalProperties() {
		return localProperties;
	}

	public void setLocalProperties(String localProperties) {
		this.localProperties = localProperties;
	}

	public String getLastUsername() {
		return lastUsername;
	}

	public void setLastUsername(String lastUsername) {
		this.lastUsername = lastUsername;
	}

	/**
	 * The remembered password, encrypted by the caller; null when none is remembered.
	 */
	public String getLastPassword() {
		return lastPassword;
	}

	public void setLastPassword(String lastPassword) {
		this.lastPassword = lastPassword;
	}
}
