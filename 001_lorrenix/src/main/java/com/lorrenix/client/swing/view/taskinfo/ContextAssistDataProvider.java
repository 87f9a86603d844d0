/*
 * Supplies completion data for a multi-value field that edits a task's contexts as a
 * comma-separated list of labels. The initial text comes from the task set by setBackingTask;
 * suggestions are known context labels filtered by substring; and getNewText splices a chosen
 * label into the token under the caret. When editing finishes, selectionCompleted parses the text
 * back into contexts, creating and saving any unknown label, and saves the task only if its
 * context set changed. Archived contexts hidden from the text are carried over so editing without
 * them shown does not drop them.
 */
package com.lorrenix.client.swing.view.taskinfo;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.AutoCompletionDataProvider;
import com.lorrenix.client.swing.view.CompletionRow;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.ObjectUtil;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ContextAssistDataProvider implements AutoCompletionDataProvider  {

	/**
	 * Null until setBackingTask; while null the initial string is empty and selectionCompleted
	 * returns at once.
	 */
	private Task task;
	private TaskContextAutoCompletionPanel contextAssist;

	public ContextAssistDataProvider(TaskContextAutoCompletionPanel contextAssist) {
		this.contextAssist = contextAssist;
	}

	@Override
	public List<CompletionRow> getInitialList() {
		List<CompletionRow> choices = new ArrayList<CompletionRow>();
		for (TaskContext c : LorreNix.getUIService().getContexts()) {
			String label = c.getLabel();
			if (label == null) continue;
			// The ANY and NO pseudo contexts and contexts with a null label are never offered as
			// choices.
			if (!label.equals(TaskContext.ANY_CONTEXT.getLabel()) && !label.equals(TaskContext.NO_CONTEXT.getLabel())) {
				choices.add(new CompletionRow(label));
			}
		}
		return choices;
	}

	@Override
	public String getInitialString() {
		if (task == null) return "";
		// Copying into a TreeSet sorts the contexts by TaskContext's natural ordering. Every label
		// is followed by ", ", so if Home sorts before Work the text is "Home, Work, ", ready for
		// the next entry.
		TreeSet<TaskContext> contexts = new TreeSet<TaskContext>(task.getContexts());
		StringBuilder sb = new StringBuilder();
		Iterator<TaskContext> iterator = contexts.iterator();
		boolean showDeleted = LorreNix.getUIService().isShowDeleted();
		while (iterator.hasNext()) {
			TaskContext taskContext = iterator.next();
			if (!showDeleted && taskContext.isArchived()) continue;
			sb.append(taskContext.getLabel()).append(", ");
		}

		return sb.toString();
	}

	@Override
	public void selectionCompleted(String text) {
		if (task == null) return;
		Task tasktemp = task;
		Set<TaskContext> newContexts = this.getSavedContexts(text);
		boolean showDeleted = LorreNix.getUIService().isShowDeleted();
		// With archived contexts hidden they were left out of the text, so they are added back
		// from the old set; otherwise the text already lists them.
		if (!showDeleted) {
			if (tasktemp.getContexts() != null) {
				for (TaskContext oldC : tasktemp.getContexts()) {
					if (oldC.isArchived()) {
						newContexts.add(oldC);
					}
				}
			}
		}
		// No save or change event happens when the parsed set equals the current one.
		if (!ObjectUtil.equals(tasktemp.getContexts(), newContexts)) {
			tasktemp.setContexts(newContexts);
			LorreNix.getUIService().save(tasktemp);
			LorreNix.getUIService().fireAllChanged();
		}

	}

	private Set<TaskContext> getSavedContexts(String text) {
		Set<TaskContext> contexts = new HashSet<TaskContext>();
		// Empty text gives an empty set, so every visible context is removed.
		if (text.isEmpty()) return new HashSet<TaskContext>();

		// Labels are matched against every context from the core service, not against the UI
		// service's context list.
		List<TaskContext> allContexts = ServiceLocator.findService(LorreNixService.class).getAllContexts();

        // Tokens split on comma or semicolon and are trimmed, then matched case-insensitively;
        // every context with a matching label is added. A blank token, as between two
        // separators, is skipped.
        StringTokenizer tokens = new StringTokenizer(text, ",;");
        while (tokens.hasMoreTokens()) {
            String cText = tokens.nextToken().trim();
            if (cText.isEmpty()) continue;

            boolean found = false;

            for (ListIterator<TaskContext> iterator = allContexts.listIterator(); iterator.hasNext();) {
                TaskContext taskContext = iterator.next();
                if (cText.equalsIgnoreCase(taskContext.getLabel())) {
                    contexts.add(taskContext);
                    found = true;
                }
            }

            // An unmatched label becomes a new context, saved before it is added so the task
            // refers to a stored context.
            if (!found) {
                TaskContext taskContext = new TaskContext();
                taskContext.setLabel(cText);
                //add to DB first
                LorreNix.getUIService().save(taskContext);
                contexts.add(taskContext);
            }

        }
        return contexts;
	}

	@Override
	public boolean isMultiValue() {
		return true;
	}

	@Override
	public List<CompletionRow> search(String criteria) {
		List<CompletionRow> choices = new ArrayList<CompletionRow>();
		String searchThis = criteria.toLowerCase();

		// Filters the panel's current choices, not the service, with a case-insensitive substring
		// test; criteria "or" keeps "Work".
		for (int i = 0; i < contextAssist.getChoices().size(); i++) {
			CompletionRow row = contextAssist.getChoices().get(i);
			if (row.toString().toLowerCase().contains(searchThis)) {
				choices.add(row);
			}
		}
		return choices;
	}

	@Override
	public String getNewText(String currentText, CompletionRow row,	String criteria, int caretPosition) {
		StringBuilder sb = new StringBuilder();

		int counter = 0;

		int placeToInsert = -1;
		String nextToken;
		String token;
		StringTokenizer tokens;

		// Empty text gives just the row plus a trailing separator, e.g. "Work, ".
		if (currentText.isEmpty()) {
			return row + ", ";
		}

		// Caret at the end: with criteria "Wo" and text "Home, Wo", the last token is replaced,
		// giving "Home, Work, "; with empty criteria the row is appended instead.
		if (currentText.length() <= caretPosition) {
			tokens = new StringTokenizer(currentText, ",;\t\n\r\f");
			while (tokens.hasMoreTokens()) {
				token = tokens.nextToken().trim();
				// plug in the new value into the criteria slot

				if (!criteria.isEmpty()) {
					if (tokens.hasMoreTokens()) {
						sb.append(token);
					} else {
						//its the last token and we have some criteria, so plug in the value
						sb.append(row);
					}
				} else {
					sb.append(token);
				}
				sb.append(", ");
			}

			if (criteria.isEmpty()) {
				//the criteria is empty, so the new value is appended as an extra token
				sb.append(row).append(", ");
			}

			return sb.toString();
		} else {
			//it's several words with a cursor position in between

			//count the number of tokens up to the caretPosition
			String substring = currentText.substring(0, caretPosition);
			// Only comma and semicolon count here; the number of tokens before the caret is the
			// 1-based index of the token to replace.
			tokens = new StringTokenizer(substring, ",;");
			//this is the word, we need to replace
			placeToInsert = tokens.countTokens();

			tokens = new StringTokenizer(currentText, ",;\t\n\r\f");
			while (tokens.hasMoreTokens()) {
				counter++;
				nextToken = tokens.nextToken().trim();
				// For "Home, Wo, Shop" with the caret after "Wo" (position 8), the prefix has 2
				// tokens, so the second is replaced: "Home, Work, Shop, ".
				if (counter == placeToInsert) {
					sb.append(row);
				} else {
					sb.append(nextToken);
				}
				sb.append(", ");
			}

		}

		return sb.toString();
	}

	@Override
	public boolean isAlignDropdownToCursor() {
		return false;
	}

	@Override
	public void customPaint(Graphics2D g2, boolean panelHasFocus) {
	}

	@Override
	public void textChanged(String newText) {
	}

	@Override
	public void handleMouseClick(int mouseX, int mouseY) {
	}

	@Override
	public void handleKeyEvent(KeyEvent keyEvent) {
	}

	@Override
	public Cursor getCursor(int mouseX, int mouseY) {
		return null;
	}

	public void setBackingTask(Task backingTask) {
		this.task = backingTask;

	}

}
