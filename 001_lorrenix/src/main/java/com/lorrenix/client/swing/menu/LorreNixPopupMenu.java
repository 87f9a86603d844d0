package com.lorrenix.client.swing.menu;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup menus of the main window's tables, by index. Index 1 is the tags table's menu; no
 * other table has one.
 */
public class LorreNixPopupMenu {

	private static JPopupMenu contextPopup;

	private LorreNixPopupMenu() {
	}

	public static JPopupMenu getPopup(int index) {
		if (index != 1) {
			throw new IllegalArgumentException("No popup menu with index " + index);
		}
		if (contextPopup == null) {
			JPopupMenu popup = new JPopupMenu();
			for (JMenuItem item : ContextMenuCreator.getPopUpMenuItemList()) {
				popup.add(item);
			}
			contextPopup = popup;
		}
		return contextPopup;
	}

}
