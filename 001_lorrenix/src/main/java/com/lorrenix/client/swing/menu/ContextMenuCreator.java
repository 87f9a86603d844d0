package com.lorrenix.client.swing.menu;

import com.lorrenix.client.swing.LorreNix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * Items of the tags table's popup menu. They share the menu bar's actions, so they are enabled
 * and disabled together with the bar's items.
 */
public class ContextMenuCreator {

	private static List<JMenuItem> popUpMenuItemList;

	private ContextMenuCreator() {
	}

	/**
	 * Built on first use, after the menu bar, always the same items.
	 */
	public static List<JMenuItem> getPopUpMenuItemList() {
		if (popUpMenuItemList == null) {
			MenuCreator menuCreator = LorreNix.getMenuCreator();
			List<JMenuItem> items = new ArrayList<JMenuItem>();
			for (String actionName : new String[] { "new_tag", "delete", "undelete", "copy", "paste", "undo" }) {
				items.add(new JMenuItem(menuCreator.getAction(actionName)));
			}
			popUpMenuItemList = items;
		}
		return popUpMenuItemList;
	}

}
