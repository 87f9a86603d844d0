package com.lorrenix.client.swing.menu;

import com.lorrenix.client.swing.menu.action.LoginEnabledAction;

import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Re-checks menu items whose enabled state depends on things that send no event, such as the
 * clipboard or the undo queue.
 */
public class MenuValidator {

	private MenuValidator() {
	}

	/**
	 * Recomputes the enabled state of each item whose action has one of the given action names.
	 * Other items are left as they are.
	 */
	public static void validateMenu(List<JMenuItem> items, String... actionNames) {
		List<String> names = Arrays.asList(actionNames);
		for (JMenuItem item : items) {
			Action action = item.getAction();
			if (action instanceof LoginEnabledAction && names.contains(((LoginEnabledAction) action).getActionName())) {
				// The menu actions are never disabled on purpose, so enabling them only recomputes
				// their state from the login flag and their own condition.
				action.setEnabled(true);
			}
		}
	}

}
