/*
 * Keeps one task in a static field shared by all callers; here it is the toolbar's tracked task.
 */
package com.lorrenix.client.swing.view.timetracking;

import com.lorrenix.core.domain.Task;

/**
 * Holds task statically. No singletons.
 * 
 */
public class TimeTrackModel {

	private static Task task;

	public static void setTask(Task task) {
		TimeTrackModel.task = task;
	}

	public static Task getTask() {
		return task;
	}
}
