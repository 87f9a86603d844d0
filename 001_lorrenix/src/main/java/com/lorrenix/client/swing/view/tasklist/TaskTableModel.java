/*
 * A Swing table model shows the UI service's task list as five columns: completion, in progress,
 * important, urgent and the task label. The four flag columns return shared TypeBoolean constants,
 * and the label column returns a String. Every call reads the rows from
 * LorreNix.getUIService().getTasks(), so the model keeps no copy of its own. setValueAt changes
 * the Task in place, records a ChangeCommand and fires a cell update. It then queues the save on
 * the event thread and sets completionInProgress while that save runs, which
 * isCompletingTaskInProgress reports.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.InProgressProvider;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.timetracking.TimeTrackModel;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;

import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class TaskTableModel extends AbstractTableModel

{
  /**
   * Column indices must follow the order of columnNames, columnClasses and columnToolTips, and the
   * cases in getValueAt and setValueAt.
   */
  public static final int COMPLETE = 0;

  public static final int IN_PROGRESS = 1;

  public static final int IS_IMPORTANT = 2;

  public static final int IS_URGENT = 3;

  public static final int LABEL = 4;

  /**
   * Holds the last edit kind that setValueAt recorded; it is set only for the in-progress,
   * important and label columns.
   */
  private ChangeCommand changeCommand;

  /**
   * Each flag and state has one shared cell value, so getValueAt creates no objects; the first
   * argument carries the AnimatedCheckBox kind for that column.
   */
  private static final TypeBoolean COMPLETE_ENABLED = new TypeBoolean(AnimatedCheckBox.COMPLETE, true);

  private static final TypeBoolean COMPLETE_DISABLED = new TypeBoolean(AnimatedCheckBox.COMPLETE, false);

  private static final TypeBoolean INPROGRESS_ENABLED = new TypeBoolean(AnimatedCheckBox.IN_PROGRESS, true);

  private static final TypeBoolean INPROGRESS_DISABLED = new TypeBoolean(AnimatedCheckBox.IN_PROGRESS, false);

  private static final TypeBoolean IMPORTANT_ENABLED = new TypeBoolean(AnimatedCheckBox.IMPORTANT, true);

  private static final TypeBoolean IMPORTANT_DISABLED = new TypeBoolean(AnimatedCheckBox.IMPORTANT, false);

  private static final TypeBoolean URGENT_ENABLED = new TypeBoolean(AnimatedCheckBox.URGENT, true);

  private static final TypeBoolean URGENT_DISABLED = new TypeBoolean(AnimatedCheckBox.URGENT, false);

  private static final String[] columnNames =
      new String[] {
        Tr.COMPLETED_SHORT, Tr.INPROGRESS_SHORT, Tr.IMPORTANT_SHORT, Tr.URGENT_SHORT, Tr.TASK_NAME
      };

  /**
   * JTable looks up renderers and editors by these classes, so the four flag columns get the
   * TypeBoolean ones.
   */
  private static final Class[] columnClasses =
      new Class[] {
        TypeBoolean.class,
        TypeBoolean.class,
        TypeBoolean.class,
        TypeBoolean.class,
        String.class
      };

  /**
   * These are package-visible so other classes here can show header tooltips; they use the same
   * indices as columnNames.
   */
  static final String[] columnToolTips =
      new String[] {
        Tr.MARK_AS_COMPLETED_TOOLTIP,
        Tr.INPROGRESS,
        Tr.IMPORTANT,
        Tr.URGENT,
        Tr.TOOLTIP_TASK_NAME
      };

  @Override
  public int getColumnCount()
  {
    return columnClasses.length;
  }

  @Override
  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  @Override
  public Class getColumnClass(int col)
  {
    return columnClasses[col];
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    // Every cell accepts edits; setValueAt decides what each column actually changes.
    return true;
  }

  public int getRowCount()
  {
    return getTasks().size();
  }

  @Override
  public Object getValueAt(int row, int column)
  {
    List<Task> curTasks = getTasks();
    // A null or empty list gives null for every cell before any row is looked up.
    if (curTasks == null || curTasks.size() == 0)
    {
      return null;
    }
    Task task = curTasks.get(row);
    switch (column)
    {
      case COMPLETE :
      {
        // Completion is stored in the timing, not in a flag: a task counts as complete only when
        // its timing equals TaskTiming.COMPLETED_ID.
        return task.getTiming().equals(TaskTiming.COMPLETED_ID) ? COMPLETE_ENABLED : COMPLETE_DISABLED;
      }
      case IN_PROGRESS :
      {
        return task.isInprogress() ? INPROGRESS_ENABLED : INPROGRESS_DISABLED;
      }
      case IS_IMPORTANT :
      {
        return task.isImportant() ? IMPORTANT_ENABLED : IMPORTANT_DISABLED;
      }
      case IS_URGENT :
      {
        return task.isUrgent() ? URGENT_ENABLED : URGENT_DISABLED;
      }
      case LABEL :
      {
        return task.getLabel();
      }
      default :
      {
        // An unknown column throws only when the root logger has debug enabled; otherwise the cell
        // is empty.
        if (Logger.getRootLogger().isDebugEnabled())
        {
          throw new RuntimeException("not supported column index: " + column);
        }
        else
        {
          return null; // not supported column index
        }
      }
    }
  }

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    List<Task> curTasks = getTasks();
    // Rows at or past the end of the current list are ignored.
    if (curTasks == null || row >= curTasks.size())
    {
      return;
    }
    boolean anythingChanged = false;
    Set<Task>[] newSelection = new Set[] {null};
    final Task task = curTasks.get(row);
    boolean toComplete = false;
    switch (column)
    {
      case COMPLETE :
      {
        // This column ignores value and toggles. A task that is not complete becomes completed and
        // stops being in progress; a completed task goes back to the inbox. Both cases count as a
        // change.
        anythingChanged = true;
        if (!task.getTiming().equals(TaskTiming.COMPLETED_ID))
        {
          task.setTiming(TaskTiming.COMPLETED_ID);
          task.setInprogress(false);
          toComplete = true;
        }
        else
        {
          task.setTiming(TaskTiming.INBOX_ID);
        }
        break;
      }
      case IN_PROGRESS :
      {
        // The old and new values are compared before the setter runs, so setting an equal value
        // fires no update and queues no save. value must be a non-null Boolean, because unboxing
        // null throws.
        anythingChanged = task.isInprogress() != ((Boolean)value);
        setChangeCommand(ChangeCommand.INPROGRESS_CHANGED);
        task.setInprogress((Boolean)value);
        InProgressProvider.validateTaskProgress(task);
        break;
      }
      case IS_IMPORTANT :
      {
        anythingChanged = task.isImportant() != ((Boolean)value);
        setChangeCommand(ChangeCommand.IMPORTANT_CHANGED);
        task.setImportant((Boolean)value);
        break;
      }
      case IS_URGENT :
      {
        anythingChanged = task.isUrgent() != ((Boolean)value);
        task.setUrgent((Boolean)value);
        break;
      }
      case LABEL :
      {
        // The comparison uses the untrimmed value: old "a" and new "a " count as changed, even
        // though the saved label is still "a".
        anythingChanged = !task.getLabel().equals(value);
        setChangeCommand(ChangeCommand.LABEL_CHANGED);
        task.setLabel(((String)value).trim());
        break;
      }
      default :
      {
        if (Logger.getRootLogger().isDebugEnabled())
        {
          throw new RuntimeException("not supported column: " + column);
        }
        break;
      }
    }
    // This is an effectively final copy, so the anonymous Runnable can read it.
    final boolean toc = toComplete;
    if (anythingChanged)
    {
      // updating existing task
      fireTableCellUpdated(row, column);
      // The save runs on a later turn of the event queue, after the cell update has been fired.
      // The flag is raised only for that run, on the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          completionInProgress = true;
          try
          {
            LorreNix.getUIService().save(task);
            if (toc)
            {
              // For a completion, progress is validated again once the save has run.
              InProgressProvider.validateTaskProgress(task);
            }
          }
          finally
          {
            completionInProgress = false;
          }
        }
      });
    }
  }

  public Task getTask(int row)
  {
    // This reads the live list; a row out of range makes List.get throw IndexOutOfBoundsException.
    return getTasks().get(row);
  }

  private List<Task> getTasks()
  {
    return LorreNix.getUIService().getTasks();
  }

  /**
   * No cache exists, because every read goes through getTasks.
   */
  public void invalidateCache()
  {
  }

  /**
   * For an in-progress change, this makes the task the time-tracking task and sends TIMER_CHANGED
   * only when it differs from the current one. It then clears and saves the in-progress flag on
   * every other row, so only this task can stay in progress.
   */
  private void fireChange(ChangeCommand cmd, Task task)
  {
    switch (cmd)
    {
      case INPROGRESS_CHANGED :
      {
        if (!task.equals(TimeTrackModel.getTask()))
        {
          LorreNix.getUIService().sendEvent(TGTEventListener.TIMER_CHANGED);
        }
        TimeTrackModel.setTask(task);
        // getRowCount reads the service list again on each pass, and each cleared task is saved on
        // its own.
        for (int i = 0; i < getRowCount(); i++)
        {
          Task t = getTask(i);
          if (t.isInprogress() && !t.equals(task))
          {
            t.setInprogress(false);
            InProgressProvider.validateTaskProgress(task);
            LorreNix.getUIService().save(t);
          }
        }
        break;
      }
      default :
        break;
    }
  }

  public void setChangeCommand(ChangeCommand changeCommand)
  {
    this.changeCommand = changeCommand;
  }

  public ChangeCommand getChangeCommand()
  {
    return changeCommand;
  }

  /**
   * fireChange acts only on INPROGRESS_CHANGED; the other kinds fall through to default.
   */
  static enum ChangeCommand {
    INPROGRESS_CHANGED,
    IMPORTANT_CHANGED,
    LABEL_CHANGED
  };

  /**
   * This is set only inside the queued save in setValueAt and cleared in its finally block.
   */
  private boolean completionInProgress = false;

  public boolean isCompletingTaskInProgress()
  {
    return completionInProgress;
  }
}
