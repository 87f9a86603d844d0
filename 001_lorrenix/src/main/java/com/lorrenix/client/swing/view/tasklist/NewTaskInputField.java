package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.PolishUtil;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

/**
 * Text field for representing a new Task in a "GTD to do" format.
 * This is used to add a new task.  Aside from box coloring, it looks
 * like any other JTextField, but it also displays a hint inside the 
 * box if there's nothing in it yet.
 * 
 */
public class NewTaskInputField extends JTextField {

	/**
	 * Set only by the focus listener below; while it is true, paintComponent skips the hint.
	 */
	private boolean hasFocus = false;
	
	public NewTaskInputField() {
		// Starts empty so the hint shows at once; 25 is the column count used for preferred width.
		super("", 25);
		setToolTipText(Tr.TASK_NAME_NEW_TOOLTIP);

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				
				// On enter, create a Task if there is text, then clear out the text field.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter on an empty field adds nothing but still clears and selects.
					if (!getText().isEmpty()) {
						// Use the current context unless the control key is down
						boolean useCurrentContext = (e.getModifiers() & InputEvent.CTRL_MASK) == 0;
						// The text is read before the setText("") below, so this order must stay.
						LorreNix.getUIService().addTask(NewTaskInputField.this.getText(), useCurrentContext);
					}
					// Clears even after a successful add, so the field is ready for the next task.
					setText("");
					selectAll(); // User may hit escape, if they don't mean to add a new task at this time?
				}
				
				// Hide form on escape.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					fireAddCanceled();
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// A double click clears any typed text.
				if (e.getClickCount() == 2) {
					setText("");
				}
			}
		});

		Font font = getFont();
		// Enlarges the font by half, e.g. 12 pt becomes 18 pt.
		Font f = font.deriveFont(font.getSize2D() * 1.5f);
		setFont(f);

		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				hasFocus = false;
			}
			@Override
			public void focusGained(FocusEvent e) {
				hasFocus = true;
			}
		});
		
		PolishUtil.configureTextComponent(this, true);
		// Called after configureTextComponent, so this is the border left in place.
		setBorder(PolishUtil.BORDER_FOCUSED);	
	}


	/** Called when the user cancels adding a task with escape; subclasses may override. */
	protected void fireAddCanceled() {
		// Hook
	}

	@Override
	@SuppressWarnings("boxing")
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The hint shows only when the field is unfocused and empty, drawn over what super
		// painted.
		if (this.hasFocus) {
			return;
		}
		
		if (getText().isEmpty()) {
			// Draws on a copy, so the hints, color and font set here do not leak into the caller's
			// Graphics; disposed in finally.
			Graphics2D g2 = (Graphics2D)g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	
				g2.setColor(Color.GRAY);
				
				Font font = g2.getFont();
				g2.setFont(font.deriveFont(Font.ITALIC, font.getSize()));

				// Hint starts 8 px from the left, baseline 8 px above the bottom edge.
				g2.drawString(Tr.TASK_NAME_NEW, 8, getHeight()-8);
			} finally {
				g2.dispose();
			}
		}
	}

	@Override
	public Insets getInsets() {
		Insets insets = super.getInsets();
		// Keep it short...default padding is kind of high.
		insets.bottom = 2;
		// Only top and bottom are forced to 2 px; left and right stay as the border gives them.
		insets.top = 2;
		return insets;
	}
}
