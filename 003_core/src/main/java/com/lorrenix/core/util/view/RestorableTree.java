/*
 * Records which rows are expanded and selected as string keys, then reapplies them to whatever
 * current rows carry the same keys, so state survives a rebuild of the model. A key comes from the
 * user object of a row's DefaultMutableTreeNode: the id of an Identifiable, otherwise its
 * toString. Calls come in pairs: storeState (or setSelection) fills the two key sets, and
 * restoreState walks the current rows, applies the matches and empties the sets. Ctrl with an
 * arrow key, C or V is passed over by the tree's own key bindings.
 */
package com.lorrenix.core.util.view;

import com.lorrenix.core.domain.Identifiable;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A {@link JTree} that allows for easy storing and restoring of expansion and
 * selection states.
 * <p>
 * <b>Expansion store:</b> <br>
 * Uses the user object of the last path component. <br>
 * Objects which implement {@link Identifiable} interface store an
 * {@link Identifiable#getId()}. Other {@link Object} store their
 * {@link Object#toString()}.
 * <p>
 * <b>Selection store:</b><br>
 * Same as expansion store.
 */
public class RestorableTree<T> extends JTree {

	/**
	 * Keys of expanded rows, filled by storeExpansion and used up and cleared by restoreExpansion.
	 */
	protected HashSet<String> expanded = new HashSet<String>();
	/**
	 * Keys of rows to select, filled by storeSelection, setSelection or ensureSomethingSelected,
	 * and cleared by restoreSelection.
	 */
	private HashSet<String> selected = new HashSet<String>();

	public RestorableTree() {
		super();
		// Selecting a path under collapsed nodes opens its ancestors, so a restored selection
		// becomes visible.
		setExpandsSelectedPaths(true);
	}

	public RestorableTree(final TreeNode root) {
		super(root);
		setExpandsSelectedPaths(true);
	}

	public RestorableTree(TreeModel newModel) {
		super(newModel);
		setExpandsSelectedPaths(true);
	}

	/**
	 * Stores the expansion and selection state.
	 * 
	 * @see RestorableTree
	 */
	public void storeState() {
		storeExpansion();
		storeSelection();
	}

	/**
	 * Restores the expansion and selection state.
	 * 
	 * @see RestorableTree
	 */
	public void restoreState() {
		restoreExpansion();
		restoreSelection();
	}

	public void storeExpansion() {
		// Replaces any earlier snapshot rather than merging with it; rows whose user object is
		// null give no key and are skipped.
		expanded.clear();

		for (int i = 0; i < getRowCount(); i++) {
			if (isExpanded(i)) {
				String rowKey = getIdForNode(i);
				if (rowKey != null)
					expanded.add(rowKey);
			}
		}
	}

	public void restoreExpansion() {

		// getRowCount is read again on each pass: expanding row i inserts its visible children
		// after it, so the loop reaches and restores nested levels too.
		for (int i = 0; i < getRowCount(); i++) {
			String rowKey = getIdForNode(i);
			if (expanded.contains(rowKey)) {
				expandRow(i);
			} else {
				collapseRow(i);
			}
		}

		// clean up
		expanded.clear();

	}

	private void storeSelection() {
		selected.clear();
		TreePath[] selectionPaths = getSelectionPaths();
		// Null when nothing is selected, which leaves the set empty.
		if (selectionPaths == null)
			return;
		// preserve selection
		for (TreePath treePath : selectionPaths) {
			String rowKey = getIdForNode(treePath);
			if (rowKey != null)
				selected.add(rowKey);
		}
	}

	/**
	 * Sets the keys for the next restoreSelection without touching the current selection; null
	 * clears them, so that restore selects nothing.
	 */
	public void setSelection(Collection<?> userObjects) {
		selected.clear();
		if (userObjects == null)
			return;

		for (Object object : userObjects) {
			String rowKey = getIdForObject(object);
			if (rowKey != null)
				selected.add(rowKey);
		}
	}

	/**
	 * Adds row 0's key only when rows exist and no selection key is pending, so the next restore
	 * selects the first visible row.
	 */
	public void ensureSomethingSelected() {
		if (getRowCount() == 0)
			return;
		if (selected != null && selected.size() > 0) {
			return;
		}
		if (selected == null) {
			selected = new HashSet<String>(3, 1);
		}
		selected.add(getIdForNode(0));
	}

	private void restoreSelection() {
		Set<TreePath> paths = new HashSet<TreePath>();
		for (int i = 0; i < getRowCount(); i++) {
			final String rowKey = getIdForNode(i);
			// Rows are matched by key, so two rows with the same id or toString text are both
			// selected.
			if (selected.contains(rowKey)) {
				TreePath path = getPathForRow(i);
				paths.add(path);
			}
		}
		setSelectionPaths(paths.toArray(new TreePath[paths.size()]));

		selected.clear();
	}

	protected final String getIdForNode(int rowIndex) {
		return getIdForNode(getPathForRow(rowIndex));
	}

	/**
	 * Each node must be a DefaultMutableTreeNode; any other TreeNode type throws
	 * ClassCastException.
	 */
	protected final String getIdForNode(TreePath path) {
		return getIdForObject(((DefaultMutableTreeNode) path
				.getLastPathComponent()).getUserObject());
	}

	/**
	 * Identifiable wins, so an object with id 7 yields "7" whatever its toString returns; null
	 * yields null, which the store methods skip.
	 */
	private final static String getIdForObject(final Object userObject) {
		if (userObject instanceof Identifiable) {
			return ((Identifiable) userObject).getId() + "";
		}

		if (userObject != null) {
			return userObject.toString();
		}
		return null;

	}

	public DefaultMutableTreeNode findNodeByUserObject(
			DefaultMutableTreeNode node, final Object userObject) {
		return findNodeByUserObject(node, userObject, getModel());
	}

	/**
	 * Depth-first, parent before children, returning the first node whose user object equals the
	 * given one, or null. A null node starts the search at the model root; userObject must not be
	 * null, since equals is called on it.
	 */
	public static DefaultMutableTreeNode findNodeByUserObject(
			DefaultMutableTreeNode node, final Object userObject,
			final TreeModel model) {
		if (node == null) {
			node = (DefaultMutableTreeNode) model.getRoot();
		}

		if (userObject.equals(node.getUserObject())) {
			return node;
		}

		Enumeration<DefaultMutableTreeNode> children = node.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode child = findNodeByUserObject(
					children.nextElement(), userObject, model);
			if (child != null) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Builds a new set on each call; equal user objects collapse into one entry.
	 */
	public Set<T> getSelectedObjects() {
		HashSet<T> selected = new HashSet<T>();
		TreePath[] selectionPaths = getSelectionPaths();
		if (selectionPaths != null)
			for (TreePath treePath : selectionPaths) {
				selected.add((T) ((DefaultMutableTreeNode) treePath
						.getLastPathComponent()).getUserObject());
			}
		return selected;
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed) {
		// Returning false reports the keystroke as not consumed, so JTree's own bindings for these
		// shortcuts don't fire.
		if (isOverridingKeyPressed(e)) {
			return false;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	private boolean isOverridingKeyPressed(KeyEvent e) {
		return isCtrlShortcut(e);
	}

	private boolean isCtrlShortcut(KeyEvent e) {
		// Matches Ctrl plus Right, Left, C or V; other modifiers may be held as well, since only
		// the Ctrl bit is tested.
		return (isRightKey(e) || isLeftKey(e) || isCopyKey(e)) && isCtrlMask(e);
	}

	private boolean isCopyKey(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.VK_C || e.getKeyCode() == KeyEvent.VK_V;
	}

	private boolean isRightKey(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.VK_RIGHT;
	}

	private boolean isLeftKey(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.VK_LEFT;
	}

	private boolean isCtrlMask(KeyEvent e) {
		return (e.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK;
	}

}
