/*
 * Constraint for the time category; it implements the three abstract hooks with empty bodies and
 * returns a null database string.
 */
package com.lorrenix.core.domain.constraint;

public class TimeConstraint extends TaskContextConstraint {
	private static final long serialVersionUID = 6576729261565001986L;

	@Override
	public String getDBString() {
		return null;
	}

	@Override
	public void setDBString(String str) {
	}

	@Override
	public void setData(Object data) {
	}


}
