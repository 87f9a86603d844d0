/*
 * Draws a table cell as a check box whose checked and unchecked icons depend on a task category:
 * important, urgent, in progress or complete. Each cell value must be a TypeBoolean that carries a
 * selected flag and a type. getTableCellRendererComponent passes the flag to the superclass
 * renderer, switches icons through setType, and returns the inner JCheckBox rather than the
 * renderer itself.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.view.ResourceRepository;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class AnimatedCheckBox extends SubstanceDefaultTableCellRenderer.BooleanRenderer {

	private static final long	serialVersionUID	= -6758904371705362958L;

	public static final int		IMPORTANT			= 0;
	public static final int		URGENT				= 1;
	public static final int		IN_PROGRESS			= 2;
	public static final int		COMPLETE			= 3;

	private Icon				checked;
	private Icon				unchecked;

	/**
	 * Starts at -1, which is none of the four constants, so a first setType with any of them
	 * passes the equality check and loads icons.
	 */
	private int					type				= -1;
	boolean						hover				= false;

	private final JCheckBox		checkBox;

	public AnimatedCheckBox() {
		this(-1);
	}

	public AnimatedCheckBox(final int type) {
		this(type, false);
	}

	public AnimatedCheckBox(final int type, final boolean selected) {
		checkBox = new JCheckBox();

		// Make the check box ++stand-alone-like
		checkBox.setIconTextGap(0);
		checkBox.setSelected(selected);
		setSelected(selected);

		setType(type);
		checkBox.setFocusPainted(false);
		checkBox.setBackground(null);
		checkBox.setHorizontalAlignment(CENTER);
		checkBox.setOpaque(false);

		updateBorder();
	}

	private void updateBorder() {
		// Complete boxes get 5 px of padding on the left and right; every other type gets none.
		if (type == COMPLETE) {
			checkBox.setBorder(new EmptyBorder(0, 5, 0, 5));
		} else {
			checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
	}

	private void updateIcon() {
		if (isSelected()) {
			checkBox.setIcon(checked);
		} else {
			checkBox.setIcon(unchecked);
		}
	}

	public void setType(final int type) {
		// Returning early skips reloading icons, but it also skips updateIcon, so the renderer
		// method calls updateIcon itself.
		if (this.type == type) {
			return;
		}

		this.type = type;

		switch (type) {
			case URGENT:
				checked = ResourceRepository.URGENT_CHECKED;
				unchecked = ResourceRepository.URGENT_UNCHECKED;
			break;
			case IN_PROGRESS:
				checked = ResourceRepository.INPROGRESS_CHECKED;
				unchecked = ResourceRepository.INPROGRESS_UNCHECKED;
			break;
			case COMPLETE:
				checked = ResourceRepository.COMPLETE_CHECKED;
				unchecked = ResourceRepository.COMPLETE_UNCHECKED;
			break;
			case IMPORTANT:
			// Any unrecognised type value falls through to the important icons.
			default:
				checked = ResourceRepository.IMPORTANT_CHECKED;
				unchecked = ResourceRepository.IMPORTANT_UNCHECKED;
		}

		updateIcon();
		updateBorder();
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {

		// Any value that is not a TypeBoolean throws ClassCastException here, and a null value
		// throws NullPointerException on the next line.
		final TypeBoolean val = (TypeBoolean) value;
		// hasFocus is forced to false. The renderer's own selection state, which updateIcon reads
		// through isSelected(), is set from val.selected.
		super.getTableCellRendererComponent(table, val.selected, isSelected,
				false, row, column);
		setType(val.type);
		// Needed for rows whose type matches the previous row, since setType returned early for
		// them even though the selection may differ.
		updateIcon();

		// The returned component is the inner check box, not this renderer, so its icon and border
		// are what the table paints.
		return checkBox;
	}

}
