package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * Links a task to a connector. connectionInfo holds the connector's identifier as plain text, not
 * a reference to a ConnectionInfo row; the connector's data for the task is kept in
 * TaskConnectionProperty rows.
 */
@Entity
public class TaskConnection
extends Labeled
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private Task				task;
	private String				connectionInfo;

	public TaskConnection() {
		super();
	}

	@ManyToOne (fetch = FetchType.EAGER)
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public String getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}
}
