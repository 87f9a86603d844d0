package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.core.domain.Task;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model of the projects held by the UI service. Every node is a ProjectTreeNode; the root
 * node holds the root project. The model starts with an empty root, and loadProjects fills it.
 */
public class ProjectTreeModel extends DefaultTreeModel {

	public ProjectTreeModel() {
		super(new ProjectTreeNode(null));
	}

	/**
	 * Rebuilds all nodes from the UI service, from the root project down through its sub projects,
	 * and replaces the root, which tells the tree that the whole structure changed. Must run on the
	 * event thread.
	 */
	public void loadProjects() {
		Task rootProject = LorreNix.getUIService().getProject(null);
		ProjectTreeNode rootNode = new ProjectTreeNode(rootProject);
		// The UI service gives no root while no project can be found.
		if (rootProject != null) {
			addChildNodes(rootNode, rootProject);
		}
		setRoot(rootNode);
	}

	/**
	 * Children come in the UI service's order, which already leaves out archived projects unless
	 * deleted items are shown.
	 */
	private void addChildNodes(ProjectTreeNode node, Task project) {
		for (Task child : LorreNix.getUIService().getChildren(project)) {
			ProjectTreeNode childNode = new ProjectTreeNode(child);
			node.add(childNode);
			addChildNodes(childNode, child);
		}
	}

	/**
	 * Called by the tree when an edit ends. The edited text, trimmed, becomes the project's label,
	 * and the project is saved through the UI service. The node keeps the project as its user
	 * object. An unchanged label saves nothing.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		ProjectTreeNode node = (ProjectTreeNode) path.getLastPathComponent();
		Task project = (Task) node.getUserObject();
		if (project == null || newValue == null) {
			return;
		}
		String label = newValue.toString().trim();
		if (label.equals(project.getLabel())) {
			return;
		}
		project.setLabel(label);
		nodeChanged(node);
		LorreNix.getUIService().save(project);
	}

}
