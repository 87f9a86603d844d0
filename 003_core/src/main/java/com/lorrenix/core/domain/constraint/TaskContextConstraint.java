/*
 * Base for constraints attached to a TaskContext. The factory picks the subclass from the parent's
 * category id, and each subclass turns its data into a database string and back and takes raw data
 * through setData.
 */
package com.lorrenix.core.domain.constraint;

import com.lorrenix.core.domain.Labeled;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskContextCategory;

import java.io.Serializable;

public abstract class TaskContextConstraint extends Labeled implements
		Serializable {
	private static final long serialVersionUID = 6852404327878844200L;

	public TaskContext parent;

	/**
	 * LOCATION, TIME and SITUATION each return their constraint, with parent already set; every
	 * other id ends in RuntimeException.
	 */
	public static TaskContextConstraint createConstraint(TaskContext parent) {
		// Parent and its category must be non-null, otherwise this throws NullPointerException
		// before any type check.
		String type = parent.category.getId();
		TaskContextConstraint result = null;
		if (TaskContextCategory.CONTEXT_LOCATION.equals(type))
			result = new LocationConstraint();
		if (TaskContextCategory.CONTEXT_TIME.equals(type))
			result = new TimeConstraint();
		if (TaskContextCategory.CONTEXT_SITUATION.equals(type))
			result = new SituationConstraint();
		if (result != null) {
			result.parent = parent;
			return result;
		}
		throw new RuntimeException("Unknown category: " + type);
	}

	public abstract String getDBString();

	public abstract void setDBString(String s);

	public String getConstraintType() {
		// Read from the parent on each call rather than stored, so it tracks a changed category.
		return parent.category.getId();
	}

	public abstract void setData(Object data);

	@Override
	public String toString() {
		return super.toString() + ",parent:" + parent;
	}

}
