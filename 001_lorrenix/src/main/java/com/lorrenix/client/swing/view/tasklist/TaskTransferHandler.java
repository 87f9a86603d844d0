/*
 * The task table's drag source exports the IDs of the UI service's selected tasks as a
 * TaskTransferrable, offering MOVE only. After any drag ends, it asks the service to refresh
 * everything. As a drop target it accepts the task flavor only onto a row, not between rows, and
 * importData always reports false; TaskTimingPanel's buttons read the same flavor.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.model.TaskTransferrable;
import com.lorrenix.core.domain.Task;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * This is used for drag N drop in tasklist
 *
 */
public class TaskTransferHandler extends TransferHandler

{
  @Override
  public int getSourceActions(JComponent c)
  {
    return TransferHandler.MOVE;
  }

  @Override
  public Transferable createTransferable(JComponent c)
  {
    // IDs come from the service's selection, not from the component c; an empty selection gives an
    // empty list.
    List<String> taskIds = new ArrayList<String>();
    Collection<Task> tasks = LorreNix.getUIService().getSelectedTasks();
    for (Task task : tasks)
    {
      taskIds.add(task.getId());
    }
    return new TaskTransferrable(taskIds);
  }

  protected void exportDone(JComponent source, Transferable data, int action)
  {
    // The refresh is queued on the event thread after the drag ends, whatever the action was.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        LorreNix.getUIService().fireAllChanged();
      }
    });
  }

  @Override
  public boolean canImport(TransferSupport support)
  {
    boolean supported = support.getTransferable().isDataFlavorSupported(TaskTransferrable.taskDataFlavor);
    if (supported)
    {
      JTable.DropLocation dropLocation = (JTable.DropLocation)support.getDropLocation();
      if (dropLocation.isInsertRow())
      {
        // Drops between rows are refused, so only drops onto an existing row pass.
        supported = false;
      }
    }
    return supported; /* if true, the importData method will be called */
  }

  @Override
  public boolean importData(TransferSupport support)
  {
    if (support.isDrop())
    {
      JTable.DropLocation dropLocation = (JTable.DropLocation)support.getDropLocation();
      if (dropLocation.isInsertRow())
      {
        // Drop point between table rows
      }
    }
    return false;
  }
}
