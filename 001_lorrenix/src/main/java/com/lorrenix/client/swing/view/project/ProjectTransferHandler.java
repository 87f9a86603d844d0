/*
 * Lets selected projects be dragged onto another project in the tree to become its children. The
 * exported data is the ids of the UI service's selected projects, minus the root project;
 * ProjectPanel's selection listener keeps that selection in step with the tree. On a drop, the
 * target and its ancestors are removed from the ids before LorreNixService.addChildren runs. When
 * an export finishes, a queued fireAllChanged lets listeners such as ProjectPanel reload.
 */
package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.model.TaskTransferrable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

public class ProjectTransferHandler extends TransferHandler {

	@Override
	public int getSourceActions(JComponent c) {
		// Only moves are offered for drags from this tree.
		return MOVE;
	}
	
	@Override
	public Transferable createTransferable(JComponent c) {
		List<String> taskIds = new ArrayList<String>();
		Set<Task> tasks = LorreNix.getUIService().getSelectedProjects();
		for (Task task : tasks) {
			taskIds.add(task.getId());
		}
		// remove root as this should never be moved
		Task root = ServiceLocator.findService(LorreNixService.class).getRootProject();
		taskIds.remove(root.getId());
		return new TaskTransferrable(taskIds);
	}
	
	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				LorreNix.getUIService().fireAllChanged();
			}
		});
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// we only import task data
		if (!support.getTransferable().isDataFlavorSupported(TaskTransferrable.taskDataFlavor)) {
			return false;
		}
		// below the last row there is no project to drop on
		if (support.isDrop() && ((JTree.DropLocation) support.getDropLocation()).getPath() == null) {
			return false;
		}

		return true;
	}
	
	@Override
	public boolean importData(TransferSupport support) {
		if (!support.isDrop()) {
			return false;
		}
		
		// fetch the drop location
		JTree.DropLocation dropLocation = (JTree.DropLocation)support.getDropLocation();
		Task project = (Task) ((DefaultMutableTreeNode) dropLocation.getPath().getLastPathComponent()).getUserObject();
		
		try {
			List<String> taskIds = (List<String>) support.getTransferable().getTransferData(TaskTransferrable.taskDataFlavor);
			LorreNixService service = ServiceLocator.findService(LorreNixService.class);
			// a project can't be moved into itself or one of its descendants
			Task parent = project;
			while (parent != null) {
				taskIds.remove(parent.getId());
				parent = parent.getParent();
			}
			// Called even when every id was removed, so an empty list can be passed.
			service.addChildren(project.getId(), taskIds);
		} catch (UnsupportedFlavorException ufe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}
	
}
