/*
 * Fixed set of context categories, built once as constants through a private constructor.
 * CATEGORIES holds LOCATION, TIME and SITUATION in that order, and getCategory picks one by index.
 * Every instance reports the group Context.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TaskContextCategory
extends TaskCategory
implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String CONTEXT_LOCATION = "LOCATION";
	public static final String CONTEXT_TIME = "TIME";
	public static final String CONTEXT_SITUATION = "SITUATION";
	public static final String CONTEXT_PROJECT_FLOW = "FLOW";
	public static final TaskContextCategory LOCATION = new TaskContextCategory(CONTEXT_LOCATION, "Geographical Location", "Live Location from GPS etc");
	public static final TaskContextCategory TIME = new TaskContextCategory(CONTEXT_TIME, "Time", "Reccurring time windows");
	public static final TaskContextCategory SITUATION = new TaskContextCategory(CONTEXT_SITUATION, "Situation", "Daily situations");

	public static final TaskContextCategory PROJECT_FLOW = new TaskContextCategory(CONTEXT_PROJECT_FLOW, "Project Flow", "Phases of the Project");

	/**
	 * Arrays.asList gives a fixed-size list, so callers of getCategories cannot add or remove
	 * entries, though set can still replace one.
	 */
	public static final List<TaskContextCategory> CATEGORIES = Arrays.asList(LOCATION, TIME, SITUATION);

	private TaskContextCategory(String id, String label, String description) {
		super(id, label);
	}

	public final static List<TaskContextCategory> getCategories() {
		return CATEGORIES;
	}

	/**
	 * The long index is cast to int; 0 gives LOCATION and 2 gives SITUATION, while an index
	 * outside 0 to 2 throws IndexOutOfBoundsException.
	 */
	public final static TaskContextCategory getCategory(long index) {
		return CATEGORIES.get((int) index);
	}

	@Override
	public String getCategoryGroup() {
		return "Context";
	}

}
