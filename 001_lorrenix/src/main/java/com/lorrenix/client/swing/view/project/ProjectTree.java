package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.util.PropertiesResolver;
import com.lorrenix.core.util.view.RestorableTree;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tree of projects. Besides the in-memory expansion store of RestorableTree, it keeps the user's
 * expansion in the user properties under UIConf.TGT_PROJECT_EXPANSION_PROP_KEY, as the
 * comma-separated ids of the expanded projects: each expand or collapse writes it, and
 * loadUserExpansion applies it.
 */
public class ProjectTree extends RestorableTree<Task> {

	private static final Log log = LogFactory.getLog(ProjectTree.class);

	/**
	 * Set while the code itself applies an expansion (restoreExpansion, loadUserExpansion), so the
	 * expansion events of that work are not written as the user's.
	 */
	private boolean applyingExpansion = false;

	/**
	 * The stored expansion is written only once it has been read, so expansions made before
	 * loadUserExpansion do not overwrite it.
	 */
	private boolean userExpansionLoaded = false;

	public ProjectTree(TreeModel model) {
		super(model);
		addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				storeUserExpansion();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				storeUserExpansion();
			}
		});
	}

	@Override
	public void restoreExpansion() {
		applyingExpansion = true;
		try {
			super.restoreExpansion();
		} finally {
			applyingExpansion = false;
		}
	}

	/**
	 * Expands the rows whose projects the logged-in user had expanded, as stored in the user
	 * properties. Rows opened on the way are visited too, so nested projects open as well. Does
	 * nothing without a logged-in user.
	 */
	public void loadUserExpansion() {
		User user = LorreNix.getUIService().getUser();
		if (user == null) {
			return;
		}
		String value;
		try {
			value = new PropertiesResolver(user.getLocalProperties()).getProperties().getProperty(UIConf.TGT_PROJECT_EXPANSION_PROP_KEY);
		} catch (IOException e) {
			log.error(e, e);
			return;
		}
		userExpansionLoaded = true;
		if (value == null || value.length() == 0) {
			return;
		}
		Set<String> ids = new HashSet<String>(Arrays.asList(value.split(",")));
		applyingExpansion = true;
		try {
			for (int i = 0; i < getRowCount(); i++) {
				if (ids.contains(getIdForNode(i))) {
					expandRow(i);
				}
			}
		} finally {
			applyingExpansion = false;
		}
	}

	/**
	 * Writes the ids of the expanded visible rows to the user properties.
	 */
	private void storeUserExpansion() {
		if (applyingExpansion || !userExpansionLoaded) {
			return;
		}
		if (LorreNix.getUIService().getUser() == null) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < getRowCount(); i++) {
			if (isExpanded(i)) {
				String id = getIdForNode(i);
				if (id != null) {
					if (ids.length() > 0) {
						ids.append(',');
					}
					ids.append(id);
				}
			}
		}
		Properties props = new Properties();
		props.put(UIConf.TGT_PROJECT_EXPANSION_PROP_KEY, ids.toString());
		try {
			LorreNix.getUIService().updateUserPreferences(props);
		} catch (IOException e) {
			log.error(e, e);
		}
	}

}
