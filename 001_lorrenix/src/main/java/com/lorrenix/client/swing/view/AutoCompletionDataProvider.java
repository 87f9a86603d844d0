package com.lorrenix.client.swing.view;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

/**
 * Supplies suggestions and editing behaviour to an auto-completing text box. getInitialList must
 * not return null, and search may return an empty collection. getNewText must return currentValue
 * unchanged when isMultiValue is false. If isAlignDropdownToCursor is true, the drop-down's pixel
 * position must be no greater than the component's own.
 */
public interface AutoCompletionDataProvider {
	
	/** Returns the base completion list, if the user has not triggered the auto completion list.
	 *  Should return an empty list if no suggestion should be shown. Should NOT return null.
	 */
	public List<CompletionRow> getInitialList();

	/** Returns the initial data string.                              
	 */
	public String getInitialString();
	
	/**
	 * Called when the user has selected a row
	 */
	public void selectionCompleted(String value);

	/**
	 * Return true if this component handles multiple values (e.g. Tab to
	 * complete and then continue completing more values...)
	 */
	public boolean isMultiValue();

	/**
	 * Searches for all entries that match with the provided text string and
	 * returns a list of these (empty list may be returned).
	 */
	public Collection<CompletionRow> search(String partialText);

	/**
	 * 
	 * Called to update the edit box with the new value, in order to support
	 * multiple levels of auto completion. As this method is called to allow
	 * support for multi values, you should return the currentValue if
	 * isMultiValue is false!
	 */
	public String getNewText(String newValue,
			CompletionRow currentSelectedRow, String currentValue, int caretPosition);

	/**
	 * If the drop down should be aligned with cursor position or in whole component pixels. If the drop down
	 * is aligned to the cursor it should have a pixel position =< component position.
	 * Return false if the drop down should be aligned acording to the whole component
	 */
	public boolean isAlignDropdownToCursor();

	public void customPaint(Graphics2D g2, boolean hasFocus);

	public void textChanged(String newValue);
	
	/**
	 * Called when the mouse is clicked at the given position.
	 */
	public void handleMouseClick(int x, int y);

	public void handleKeyEvent(KeyEvent e);
	
	/**
	 * Returns the cursor to show at the given position, depending on whether
	 * a mouse click there would do something or not.
	 */
	public Cursor getCursor(int x, int y);
}
