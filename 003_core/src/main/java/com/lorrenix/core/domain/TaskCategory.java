/*
 * Abstract labeled category whose subclasses report the group they belong to through
 * getCategoryGroup.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;

public abstract class TaskCategory
extends Labeled
implements Serializable
{
	private static final long serialVersionUID = 1L;

	public TaskCategory(String id, String label) {
		super(id, label);
	}

	public abstract String getCategoryGroup();
}
