/*
 * Checks that createConstraint picks the constraint subclass from the context's category, a
 * LOCATION context giving a LocationConstraint and a TIME context a TimeConstraint, and that the
 * new constraint keeps the context as its parent.
 */
package com.lorrenix.core.domain.constraint;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.TaskContextCategory;

import org.junit.Test;

public class TaskContextConstraintTest {

	@Test
	public void locationAndTimeContextsGetTheirConstraints() {
		TaskContext place = new TaskContext();
		place.category = TaskContextCategory.LOCATION;
		TaskContextConstraint constraint = TaskContextConstraint.createConstraint(place);
		assertTrue(constraint instanceof LocationConstraint);
		assertSame(place, constraint.parent);

		TaskContext time = new TaskContext();
		time.category = TaskContextCategory.TIME;
		assertTrue(TaskContextConstraint.createConstraint(time) instanceof TimeConstraint);
	}
}
