/*
 * Constrains a task context with one string, toCheck, used unchanged as both its data and its
 * database form; getDBString throws NullPointerException until toCheck is set.
 */
package com.lorrenix.core.domain.constraint;

public class SituationConstraint extends TaskContextConstraint {

	private static final long serialVersionUID = 4963824486154857017L;

	public String toCheck;

	@Override
	public String getDBString() {
		return toCheck.toString();
	}

	@Override
	public void setDBString(String s) {
		toCheck = s;
	}

	@Override
	public void setData(Object data) {
		toCheck = (String) data;
	}

}
