/*
 * Defines the fixed task timing categories as shared TaskTiming instances, each an id and a label.
 * The private constructor keeps the six static instances the only ones, and lookup by id scans the
 * CATEGORIES list.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TaskTiming extends TaskCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String INBOX_ID = "INBOX";
	public static final String NEXT_ACTIONS_ID = "NEXT";
	public static final String WAITING_FOR_ID = "WAIT";
	public static final String SOMEDAY_MAYBE_ID = "SOMEDAY";
	public static final String COMPLETED_ID = "COMPL";
	public static final String REFERENCES_ID = "REFER";
      
  public static TaskTiming INBOX = new TaskTiming( INBOX_ID, "InBox" );
  
  public static TaskTiming SOMEDAY_MAYBE = new TaskTiming( SOMEDAY_MAYBE_ID, "Someday/Maybe" );
  public static TaskTiming NEXT_ACTIONS = new TaskTiming( NEXT_ACTIONS_ID, "Next Actions" );
  public static TaskTiming REFERENCES = new TaskTiming( REFERENCES_ID, "References" );
  
  public static TaskTiming WAITING_FOR = new TaskTiming( WAITING_FOR_ID, "Waiting For");
  
  public static TaskTiming COMPLETED = new TaskTiming( COMPLETED_ID, "Completed" );

	/**
	 * This must stay below the six instances, because static fields initialize in source order and
	 * a list declared earlier would capture nulls. Arrays.asList makes the list fixed-size, so add
	 * and remove throw.
	 */
	public static final List<TaskTiming> CATEGORIES = 
	  Arrays.asList( INBOX, SOMEDAY_MAYBE, NEXT_ACTIONS, 
	      REFERENCES, WAITING_FOR, COMPLETED ); 
	
	private TaskTiming(String id, String label) {
		super( id, label );
	}

	public static final List<TaskTiming> getCategories() {
		return CATEGORIES;
	}
	
	/**
	 * An unknown id returns null, and a null id throws NullPointerException from id.equals.
	 */
	public static final TaskTiming getCategory(String id) {
		for (TaskTiming r : CATEGORIES)
			if (id.equals(r.getId()))
				return r;
		return null;
	}

	@Override
	public String getCategoryGroup() {
		return "Task";
	}

	@Override
	@Deprecated
	public String getLabel() {
		return super.getLabel();
	}
}
