package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * One key and value a connector keeps for a connected task, e.g. key "eID" with the URL of the
 * remote calendar entry.
 */
@Entity
public class TaskConnectionProperty
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private TaskConnection		taskConnection;
	private String				key;
	// Public because connector code reads the field directly.
	public String				value;

	public TaskConnectionProperty() {
		super();
	}

	@ManyToOne (fetch = FetchType.EAGER)
	public TaskConnection getTaskConnection() {
		return taskConnection;
	}

	public void setTaskConnection(TaskConnection taskConnection) {
		this.taskConnection = taskConnection;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	// Same length as the migration to DB version 9 gives the column.
	@Column (length = 10000)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
