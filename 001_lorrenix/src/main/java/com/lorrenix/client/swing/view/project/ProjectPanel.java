/*
 * Shows the project hierarchy as an editable, multi-select tree with drag-and-drop moves, and
 * keeps it in step with the UI service through TGTEventListener events. handleEvent sends project
 * change events to refreshContent. That method either inserts one new node or reloads the whole
 * model, saving and restoring expansion and selection around the reload. The shared refreshing
 * flag blocks reentrant refreshes. It also stops ProjectSelectionListener from sending the
 * selection that a refresh restores back to the UI service. Task selections can expand the tree
 * down to the task's project, and EDIT events start inline editing of a project node.
 */
package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.controller.TaskComparator;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.util.view.RestorableTree;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DropMode;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectPanel extends JPanel implements TGTEventListener {

	private static final Log log = LogFactory.getLog(ProjectPanel.class);
	
	/**
	 * True only while refreshContent runs; while it is set, a second refresh is skipped and tree
	 * selection changes are not forwarded.
	 */
	final AtomicBoolean refreshing = new AtomicBoolean(false);
	
	private ProjectTree tree;
	/**
	 * Set after the first refreshContent call, so the user's saved expansion is loaded only once.
	 */
	private boolean firstTimeLoaded = false;
	
	public ProjectPanel() {
		LorreNix.getUIService().addListener(this);
		
		this.setLayout(new BorderLayout());

		TreeModel model = new ProjectTreeModel();
		this.tree = new ProjectTree(model);
		this.tree.setRootVisible(true);
		this.tree.setEditable(true);
		this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.tree.addTreeSelectionListener(new ProjectSelectionListener());
		
		int height = UIConfConfigurable.ROW_HEIGHT_PROJECT;
		this.tree.setRowHeight(height);
		this.tree.setShowsRootHandles(true);
		this.tree.setCellRenderer(new ProjectCellRenderer());
		this.tree.setCellEditor(new ProjectCellEditor(tree, null));

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBorder(null);
		
		this.add(scrollPane, BorderLayout.CENTER);

		this.tree.setBackground(UIConf.PANEL_BACKGROUND);

		this.tree.putClientProperty("substancelaf.colorizationFactor", 1.0);
		
		// Set up transfer handling.
		
		this.tree.setDragEnabled(true);
		// Drops land on a node rather than between nodes, so ProjectTransferHandler can treat the
		// node under the cursor as the new parent.
		tree.setDropMode(DropMode.ON);
		tree.setTransferHandler(new ProjectTransferHandler());
		
		// Repaints on counter updates so rendered counts stay current, but only while the tree is
		// displayable.
		LorreNix.getUIService().addCounterListener(new Runnable() {
			@Override
			public void run() {
				if (tree.isDisplayable()) {
					tree.repaint();
				}
			}
		});
	
	}

	private void refreshContent(Task updatedProject) {
		// Atomically claims the refresh; if one is already running, this call returns without
		// doing anything.
		if (!this.refreshing.compareAndSet(false, true)) {
			log.debug("refreshProjects - reenter -> skipping");
			return;
		}

		log.debug("refreshProjects");

		try {
			
			ProjectTreeModel treeModel = (ProjectTreeModel) this.tree.getModel();
			
			// Fast path: a project that is not yet in the tree, but whose parent is, gets one node
			// inserted at its sorted position instead of a full reload. Every other case,
			// including a null payload, falls through to the reload.
			if (updatedProject != null) {
				ProjectTreeNode root = (ProjectTreeNode) treeModel.getRoot();
				TreeNode existing = RestorableTree.findNodeByUserObject(root, updatedProject, treeModel);
				if (existing == null &&
						updatedProject.getParent() != null) {
					ProjectTreeNode par = (ProjectTreeNode) RestorableTree.findNodeByUserObject(root, updatedProject.getParent(), treeModel);
					if (par != null) {
						ProjectTreeNode node = new ProjectTreeNode(updatedProject);

						int idx = calcNewChildIndex(par, updatedProject);
						treeModel.insertNodeInto(node, par, idx);
						return; // no real refresh required as we've just added a single project					
					}
				}
			}
		
			// Expansion is captured before loadProjects rebuilds the nodes so restoreState can
			// reapply it afterwards.
			this.tree.storeExpansion();
			// The model is reloaded on the event dispatch thread. From other threads,
			// invokeAndWait blocks until the reload is done, so the steps below see the new nodes;
			// a failure is only logged.
			if (SwingUtilities.isEventDispatchThread()) {
				((ProjectTreeModel)this.tree.getModel()).loadProjects();
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							((ProjectTreeModel)ProjectPanel.this.tree.getModel()).loadProjects();
						}
					});
				} catch (Exception e) {
					log.error(e, e);
				}
			}
			// This runs while refreshing is still true, so the selection listener ignores it and
			// does not write the same set back to the service.
			this.tree.setSelection(LorreNix.getUIService().getSelectedProjects());
			this.tree.restoreState();
			if (!tree.isExpanded(0)) {
				tree.expandRow(0); // ensure root is always expanded to at least level 1
			}
			if (!firstTimeLoaded) {
				tree.loadUserExpansion();
			}
		} finally {
			// Runs on every exit, including the single-insert return, so the flag is always
			// released and firstTimeLoaded is set even when only a node was inserted.
			this.refreshing.set(false);
			this.firstTimeLoaded = true;
		}
	}

	/**
	 * Sorts the existing children plus the new project with TaskComparator.TASK_PRIORITIZED and
	 * returns the new project's position. For example, if the sorted list is A, B, C for children
	 * A and C and new project B, the result is 1.
	 */
	private int calcNewChildIndex(ProjectTreeNode par, Task proj) {
		List<Task> listToSort = new ArrayList<Task>();
		
		Enumeration children = par.children();
		while (children.hasMoreElements()) {
			ProjectTreeNode node = (ProjectTreeNode) children.nextElement();
			listToSort.add((Task) node.getUserObject());
		}
		
		// insert the new one
		listToSort.add(proj);

		// sort the task
		Collections.sort(listToSort, TaskComparator.TASK_PRIORITIZED);
		
		// find the index of the newly added one
		return listToSort.indexOf(proj);
	}

	
	void requestKeyboardFocus() {
		if (this.tree.isFocusOwner()) {
			return; // swallow request
		}

		// From threads other than the event dispatch thread, invokeAndWait waits for the focus
		// request; failures are only logged.
		if (SwingUtilities.isEventDispatchThread()) {
			this.tree.requestFocusInWindow();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						ProjectPanel.this.tree.requestFocusInWindow();
					}
				});
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		
		// Queued after the focus request. With no selection, row 0 (the root) is selected, which
		// also reaches the selection listener; otherwise the already selected rows are set again
		// as paths.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int[] selectionRows = ProjectPanel.this.tree.getSelectionRows();
				if (selectionRows == null || selectionRows.length < 1) {
					TreePath path = ProjectPanel.this.tree.getPathForRow(0);
					ProjectPanel.this.tree.setSelectionPath(path);
				} else {
					TreePath[] treePaths = new TreePath[selectionRows.length];
					int j = 0;
					for (int i : selectionRows) {
						TreePath path = ProjectPanel.this.tree.getPathForRow(i);
						treePaths[j++] = path;
					}
					ProjectPanel.this.tree.setSelectionPaths(treePaths);
				}
			}
		});
	}
	
	class ProjectSelectionListener implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (refreshing.get()) {
				return;
			}
			TreePath[] selectionPath = tree.getSelectionPaths();
			// Built fresh from every selected node, so an empty selection sends an empty set.
			Set<Task> projects = new HashSet<Task>();
			if (selectionPath != null) {
				for (TreePath path : selectionPath) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					Task p = (Task) node.getUserObject();
					projects.add(p);
				}
			}
			LorreNix.getUIService().setSelectedProjects(projects);
		}
		
	}

	/**
	 * Does nothing when the task has no node in the tree.
	 */
	private void edit(Task task) {
		final DefaultMutableTreeNode node = tree.findNodeByUserObject(null, task);
		if (node == null) {
			return;
		}
		
		// Deferred to the event dispatch thread: the parent is expanded and the row scrolled into
		// view before editing starts on it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				final TreePath path = new TreePath(node.getPath());
				tree.expandPath(path.getParentPath());
				tree.scrollPathToVisible(path);
				tree.startEditingAtPath(path);
			}
		});
	}
	
	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}

	private void stopEditing() {
		if (tree.isEditing() && tree.getEditingPath() != null) {
			tree.stopEditing();
		}
	}
	
	// ============================================================================================
	
	protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(new Integer[] {
			ALL_CHANGED,
			PROJECT_NUMBER_CHANGED,
			PROJECT_CHANGED,
			TASK_SELECTED,
			TASK_NUMBER_CHANGED,
			EDIT,
			STOP_EDITING
	}));
	
	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case STOP_EDITING:
			stopEditing();
			break;
		case EDIT:
			// Only non-simple tasks are edited; any other payload is ignored.
			if (eventPayload instanceof Task &&
				!((Task) eventPayload).isSimple()) {
				edit((Task) eventPayload);
			}
			break;
		// ALL_CHANGED and PROJECT_CHANGED fall through to PROJECT_NUMBER_CHANGED. The payload must
		// be a Task or null; null always forces a full reload.
		case ALL_CHANGED:
			
		case PROJECT_CHANGED:
		
		case PROJECT_NUMBER_CHANGED:
			refreshContent((Task) eventPayload);
			break;
		case TASK_SELECTED:
			// Controlled by the UI service's reveal setting, which the reveal toggle in
			// ProjectPanelWithButtons writes.
			if (LorreNix.getUIService().isRevealTaskProject()) {
				revealProjects(eventPayload);
			}
			// falls through to repaint
		case TASK_NUMBER_CHANGED:
			tree.repaint();
			break;
		} 
	}

	/**
	 * Accepts a Task, a Collection of tasks or a Task array and reveals each task's parent; any
	 * other payload, including null, is ignored.
	 */
	private void revealProjects(Object eventPayload) {
		if (eventPayload instanceof Task) {
			revealTaskProject(((Task)eventPayload).getParent());
		} else if (eventPayload instanceof Collection) {
			for (Object task : (Collection) eventPayload) {
				revealTaskProject(((Task)task).getParent());
			}
		} else if (eventPayload instanceof Task[]) {
			for (Task task : (Task[]) eventPayload) {
				revealTaskProject(task.getParent());
			}
		}
	}
	
	void revealTaskProject(Task parent) {
		revealTaskProject(parent, false);
	}

	/**
	 * Expands the tree so the project's node is visible and, when select is true, selects it; null
	 * and simple tasks are ignored.
	 */
	void revealTaskProject(Task parent, boolean select) {
		if (parent == null || parent.isSimple()) {
			// nothing to do
			return;
		}
		List<Task> pathList = new ArrayList<Task>();
		List<ProjectTreeNode> treeNodePath = new ArrayList<ProjectTreeNode>();
		Task sub = parent;
		// Collects the ancestors, top-down, from the project up to but excluding the top task that
		// has no parent. For R > A > B and parent B, pathList is [A, B].
		while (sub.getParent() != null) {
			pathList.add(0, sub);
			sub = sub.getParent();
		}
		
		// Empty when the project is itself the top task, which is shown as the visible root.
		if (pathList.size() == 0) {
			return; // there is nothing to find
		}
		
		ProjectTreeModel model = (ProjectTreeModel) (this.tree.getModel());
		ProjectTreeNode root = (ProjectTreeNode) model.getRoot();
		int level = 0;
		boolean found = false;
		// go through each child node and see if it is listed in the path
		while (root.getChildCount() > 0 && ! found) {
			ProjectTreeNode searched = root;
			for (int i = 0; i < root.getChildCount(); i++) {
				ProjectTreeNode child = (ProjectTreeNode) root.getChildAt(i);
				Task task = (Task) child.getUserObject();
				if (pathList.size() <= level) {
					log.warn("Out of bounds while trying to look " + task.id + " at level " + level);
				} else if (task.id.equals(pathList.get(level).id)) {
					treeNodePath.add(child);
					if (task.id.equals(parent.id)) {
						found = true;
						break; // found
					}
					root = child;
					level++;
				}
			}
			// A pass that matched nothing leaves root unchanged: the project is not in the loaded
			// tree.
			if (!found && root == searched) {
				return; // the project is not in the tree
			}
		}

		// The walk collected only nodes below the model root, so the root is prepended, giving [R,
		// A, B].
		treeNodePath.add(0, (ProjectTreeNode) model.getRoot());
		
		TreePath tpSelect = new TreePath(treeNodePath.toArray(new TreeNode[0]));
		// Dropping the last node leaves the path to the project's parent, [R, A]; expanding it
		// makes the project's own row visible.
		treeNodePath.remove(treeNodePath.size()-1);
		TreePath tp = new TreePath(treeNodePath.toArray(new TreeNode[0]));
		// open the node with its sub nodes
		tree.expandPath(tp);
		
		if (select) {
			tree.setSelectionPath(tpSelect);
		}
		
	}
	
	
}
