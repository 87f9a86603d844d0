package com.lorrenix.client.swing.view.project;

import com.lorrenix.core.domain.Task;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the project tree. The user object is the project, and the node shows its label.
 */
public class ProjectTreeNode extends DefaultMutableTreeNode {

	public ProjectTreeNode(Task project) {
		super(project);
	}

	/**
	 * The project's label; null for a node without a project.
	 */
	@Override
	public String toString() {
		Task project = (Task) getUserObject();
		if (project == null) {
			return null;
		}
		return project.getLabel();
	}

}
