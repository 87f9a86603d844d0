/*
 * Couples a text field with a popup list of CompletionRow choices that an
 * AutoCompletionDataProvider fills and interprets. Each caret move derives search criteria from
 * the text before the caret. In multi-value mode only the part after the last comma or semicolon
 * counts. search then asks the provider for matches and sends the result as two property-change
 * events, which the panel receives itself in propertyChange to replace the list model and show or
 * hide the popup. Key bindings and double clicks move the selection, toggle the popup or hand the
 * selected row to the provider, which computes the new field text. setProvider must come before
 * init, and init before reload or any event, because these paths dereference the provider and the
 * components init creates.
 */
package com.lorrenix.client.swing.view;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;

/**
 * Autocompletion field.
 */
public class AutoCompletionPanel extends JPanel implements
		PropertyChangeListener, ActionListener, PopupMenuListener,
		CaretListener {
	/**
	 * Set by CompletionFocusListener and passed to provider.customPaint so the provider can paint
	 * differently while the field has focus.
	 */
	private boolean hasFocus = false;

	private static final long serialVersionUID = 1L;
	/**
	 * Property names used as an internal event channel: search, the mouse listener and the key
	 * actions fire them on this panel, and propertyChange reacts. firePropertyChange drops events
	 * whose old and new values are equal, so asking for the state the popup is already in does
	 * nothing.
	 */
	private static final String COMPLETION_VISIBILITY_CHANGE = "completion_visibility_change",
			INTELLISENSE_CHANGE = "intellisense_change";

	private JTextField inputField;
	private List<CompletionRow> choices;
	private JList choiceList;
	private JPopupMenu popupMenu;
	private JScrollPane listScroller;

	/**
	 * Text the current search runs on; only caretUpdate sets it, so it stays null until the first
	 * caret event.
	 */
	private String criteria;
	private AutoCompletionDataProvider provider;

	/**
	 * Call this method to reload the values into the autocompletionfield.
	 */
	public void reload() {
		// setText fires the document listener, so the provider is told the reloaded initial
		// string.
		choices = provider.getInitialList();
		setListModel(choices);
		getInputField().setText(provider.getInitialString());
	}

	/**
	 * Builds the input field and its popup list from the provider's initial
	 * values.
	 */
	public void init() {

		choices = provider.getInitialList();
		/* Popup stuff */
		choiceList = new JList();

		choiceList.setLayoutOrientation(JList.VERTICAL);
		choiceList.setFixedCellWidth(196); // Defaults to dropdown size
		choiceList.setVisibleRowCount(8);
		// The list never takes focus, so keystrokes stay in the input field, whose key bindings
		// drive the selection instead.
		choiceList.setFocusable(false);
		choiceList.setRequestFocusEnabled(false);
		choiceList.addMouseListener(new ChoiceMouseListener());
		choiceList.setCellRenderer(new CompletionCellRenderer());
		setListModel(choices);

		listScroller = new JScrollPane(choiceList);
		listScroller.setBorder(null);
		listScroller.getVerticalScrollBar().setFocusable(false);
		listScroller.getHorizontalScrollBar().setFocusable(false);

		popupMenu = new JPopupMenu();
		// This fixed 200 by 50 size applies only to the first popup; reconstructPopup builds
		// popups without it, so those take the scroller's preferred size of up to eight rows.
		popupMenu.setPopupSize(200, 50);
		popupMenu.add(listScroller);

		// The popup listener binds Enter to acceptAction while the popup shows and removes that
		// binding when it hides.
		popupMenu.addPopupMenuListener(this);

		/* Input field stuff */

		inputField = new JTextField() {
			// Paints the optional background icon at the right edge, inset 2 pixels from the right
			// and the top; a 200-pixel field with a 16-pixel icon draws it at x = 182. The
			// provider's custom painting runs only when an icon is set.
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				if (backgroundIcon == null)
					return;

				// Drawing goes to a copy of the graphics context, so changes the provider makes do
				// not carry into later painting, and the copy is released even if drawing throws.
				final Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.drawImage(backgroundIcon,
							getSize().width - backgroundIcon.getWidth(null)
									- 2, 2, null);

					provider.customPaint(g2, hasFocus);
				} finally {
					g2.dispose();
				}
			}

			// The provider may pick a cursor for the last position recorded by the mouse-motion
			// listener; null falls back to the component's own cursor.
			@Override
			public Cursor getCursor() {
				final Cursor cursorOverride = provider.getCursor(mouseX, mouseY);
				if (cursorOverride != null)
					return cursorOverride;

				return super.getCursor();
			}
		};

		inputField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent keyPress) {
				provider.handleKeyEvent(keyPress);
			}
		});

		inputField.addActionListener(this);
		inputField.addCaretListener(this);
		inputField.addFocusListener(new CompletionFocusListener());
		inputField.addMouseListener(new ToggleAutoCompleteMouseListener());
		inputField.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseX = e.getX();
				mouseY = e.getY();
			}
		});
		inputField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseClick) {
				provider.handleMouseClick(mouseClick.getX(), mouseClick.getY());
			}
		});
		// Every kind of edit reports the whole trimmed text to the provider, not just the changed
		// part.
		inputField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				provider.textChanged(getInputField().getText().trim());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				provider.textChanged(getInputField().getText().trim());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				provider.textChanged(getInputField().getText().trim());
			}
		});

		// The listeners are attached before this, so setting the initial string already notifies
		// the provider.
		getInputField().setText(provider.getInitialString());

		// Down opens the popup or moves the selection down, Escape hides it and Up moves the
		// selection up. Enter is bound separately, only while the popup is visible.
		inputField.registerKeyboardAction(showAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		inputField.registerKeyboardAction(hideAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
		inputField.registerKeyboardAction(upAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		inputField.registerKeyboardAction(separateAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, 0), JComponent.WHEN_FOCUSED);
		inputField.registerKeyboardAction(separateAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, 0),
				JComponent.WHEN_FOCUSED);

		// Registering the panel as its own listener is what routes the events from search and the
		// actions into propertyChange.
		addPropertyChangeListener(this);

		// The field stretches across the panel's width, and the panel paints no background of its
		// own.
		setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1000;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(inputField, gbc);
		setOpaque(false);
	}

	/**
	 * Empty criteria restore the initial choices and request the popup hidden; otherwise the
	 * provider's matches are used, and the popup is requested open only if there is at least one.
	 * The model event fires before the visibility event so the popup opens on the new rows. For
	 * example, criteria "ab" with three matches first replaces the list with those three, then
	 * opens a hidden popup and selects the first.
	 */
	private void search() {
		final List<CompletionRow> choices = new ArrayList<CompletionRow>();
		boolean found = false;
		if (getCriteria().isEmpty()) {
			choices.addAll(getChoices());
		} else {
			choices.addAll(provider.search(getCriteria()));
			found = choices.size() > 0;
		}

		firePropertyChange(INTELLISENSE_CHANGE, getListModelValues(), choices);
		firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu()
				.isVisible(), found);
	}

	/**
	 * With no selection the index is -1, so the first row gets selected; at the last row nothing
	 * changes, and there is no wrap-around.
	 */
	private void selectNextPossibleValue() {
		final int index = getChoiceList().getSelectedIndex();

		if (index < getChoiceList().getModel().getSize() - 1) {
			getChoiceList().setSelectedIndex(index + 1);
			getChoiceList().ensureIndexIsVisible(index + 1);
		}
	}

	/**
	 * Stops at the first row; with no selection (-1) nothing happens.
	 */
	private void selectPreviousPossibleValue() {
		final int index = getChoiceList().getSelectedIndex();
		if (index > 0) {
			getChoiceList().setSelectedIndex(index - 1);
			getChoiceList().ensureIndexIsVisible(index - 1);
		}
	}

	private void selectFirstValue() {
		if (getChoiceList().getModel().getSize() > 0) {
			getChoiceList().setSelectedIndex(0);
		}
	}

	/**
	 * Replaces the popup and scroller around the same list, so the new popup takes its size from
	 * the current rows. Hiding the old popup fires its invisible event, which unbinds Enter;
	 * showing the new one binds it again. Does nothing before init.
	 */
	private void reconstructPopup() {
		if (getPopupMenu() == null) {
			return;
		}

		getPopupMenu().setVisible(false);

		setPopupMenu(new JPopupMenu());

		setListScroller(new JScrollPane(getChoiceList()));

		getListScroller().setBorder(null);
		getListScroller().getVerticalScrollBar().setFocusable(false);
		getListScroller().getHorizontalScrollBar().setFocusable(false);

		getPopupMenu().add(getListScroller());
		getPopupMenu().addPopupMenuListener(this);
	}

	private void insertWord(CompletionRow selectedRow) {
		// The caret position is read from the untrimmed text, while the text passed on is trimmed.
		// selectedRow is null when no row is selected.
		final int dot = getInputField().getCaret().getDot();
		final String currentText = getInputField().getText().trim();

		// The provider builds the replacement from the trimmed text, the row, the current criteria
		// and the caret; setting it notifies the provider again through the document listener.
		getInputField().setText(
				provider.getNewText(currentText, selectedRow, getCriteria(), dot));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if (evt.getPropertyName().equalsIgnoreCase(COMPLETION_VISIBILITY_CHANGE)) {
			// Opening always rebuilds the popup. When the provider asks for alignment to the
			// cursor, the popup is shown 20 pixels down at the caret's x position; otherwise, or
			// if the caret cannot be mapped to a point, it is shown at the field's left edge.
			if ((Boolean) evt.getNewValue()) {
				reconstructPopup();

				if (provider.isAlignDropdownToCursor()) {
					try {
						final int dot = getInputField().getCaret().getDot();
						final int x = getInputField().getUI().modelToView(
								getInputField(), dot).x;
						getPopupMenu().show(getInputField(), x, 20);
					} catch (BadLocationException e) {
						getPopupMenu().show(getInputField(), 0, 20);
					}
				} else {
					getPopupMenu().show(getInputField(), 0, 20);
				}

				// Preselecting the first row lets Enter accept it at once.
				selectFirstValue();
			} else {
				getPopupMenu().setVisible(false);
			}

			// Focus goes back to the field after showing or hiding, so typing continues there.
			getInputField().requestFocus();

		} else if (evt.getPropertyName().equalsIgnoreCase(INTELLISENSE_CHANGE)) {
			// The provider is told the current text even when the rows turn out unchanged.
			provider.textChanged(getInputField().getText().trim());

			// CompletionRow does not override equals, so the two lists compare equal only when
			// they hold the same row objects in the same order.
			if (evt.getOldValue().equals(evt.getNewValue())) {
				return;
			}

			// Replacing the model clears the selection, so an open popup is rebuilt to fit the new
			// rows and the first row is selected again.
			setListModel((List<CompletionRow>) evt.getNewValue());

			if (getPopupMenu().isVisible()) {
				reconstructPopup();
				selectFirstValue();
			}
		}
	}

	/**
	 * Callback to track the cursor position.
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		// While calculations are disabled, caret moves leave the criteria and the list untouched.
		if (!calculationsEnabled) {
			return;
		}

		final int dot = e.getDot();
		String text = getInputField().getText().substring(0, dot); // Get text
																// from the
																// start to the
																// caret
																// position

		if (provider.isMultiValue()) {
			// Example: with "red, gre" before the caret, the last comma is at index 3, so the
			// criteria become "gre". With neither separator, or without multi-value mode, the
			// whole text before the caret is used untrimmed.
			final int comma = text.lastIndexOf(",");
			final int semicolon = text.lastIndexOf(";");

			// Extract the last value (after the latest , or ;)
			if (comma > -1 || semicolon > -1) {
				final int last = comma > semicolon ? comma : semicolon;
				text = text.substring(last + 1).trim();
			}
		}

		setCriteria(text);

		search();
	}

	/**
	 * A double click in the field opens the popup if it is hidden; it never closes it.
	 */
	class ToggleAutoCompleteMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				if (!getPopupMenu().isVisible()) {
					firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu()
							.isVisible(), true);
				}
				super.mouseClicked(e);
			}
		}
	}

	/**
	 * A double click on a row inserts it; the first click of the pair has already selected it
	 * through the list's own handling.
	 */
	class ChoiceMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				insertWord((CompletionRow) getChoiceList()
						.getSelectedValue());
			}
			super.mouseClicked(e);
		}
	}

	class CompletionFocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			hasFocus = false;
			// While the popup is open, losing focus does not report the input as finished.
			if (!getPopupMenu().isVisible()) {
				provider.selectionCompleted(getInputField().getText().trim());
			}
		}

		@Override
		public void focusGained(FocusEvent e) {
			hasFocus = true;
		}
	}

	/**
	 * Enter reaches this method only while the popup is hidden; while it shows, Enter is bound to
	 * acceptAction instead.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		provider.selectionCompleted(getInputField().getText().trim());
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/**
	 * Once the popup goes away, Enter returns to the field's normal action, which ends in
	 * actionPerformed.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		getInputField().unregisterKeyboardAction(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		getInputField().registerKeyboardAction(acceptAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}

	/**
	 * Each of these actions ignores a disabled field. Up moves the selection only while the popup
	 * shows.
	 */
	Action upAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final JTextField inputField = (JTextField) e.getSource();
			if (!inputField.isEnabled()) {
				return;
			}

			if (getPopupMenu().isVisible()) {
				selectPreviousPossibleValue();
			}
		}
	};

	Action hideAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final JTextField inputField = (JTextField) e.getSource();
			if (!inputField.isEnabled()) {
				return;
			}

			if (getPopupMenu().isVisible()) {
				AutoCompletionPanel.this.firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu()
						.isVisible(), false);
			}
		}
	};

	/**
	 * Down moves the selection when the popup shows. Otherwise it opens the popup if the caret is
	 * at or past the end of the trimmed text, or if the criteria are not empty. With text "abc "
	 * and the caret at 4, 3 <= 4 counts as the end.
	 */
	Action showAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final JTextField inputField = (JTextField) e.getSource();
			if (!inputField.isEnabled()) {
				return;
			}

			final boolean last = getInputField().getText().trim().length() <= getInputField()
					.getCaret().getDot();

			if (getPopupMenu().isVisible()) {
				selectNextPossibleValue();
			} else if (last || !getCriteria().isEmpty()) {
				AutoCompletionPanel.this.firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu()
						.isVisible(), true);
			}
		}
	};

	Action separateAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final JTextField inputField = (JTextField) e.getSource();
			if (!inputField.isEnabled()) {
				return;
			}

			if (getPopupMenu().isVisible()) {
				AutoCompletionPanel.this.firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu()
						.isVisible(), true);
			}
		}
	};

	/**
	 * Enter while the popup shows inserts the selected row, passing null when none is selected,
	 * and then hides the popup.
	 */
	Action acceptAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			final JTextField inputField = (JTextField) e.getSource();
			if (!inputField.isEnabled()) {
				return;
			}

			if (getPopupMenu().isVisible()) {
				insertWord((CompletionRow) getChoiceList().getSelectedValue());
				// The old value here is the popup object, which never equals the Boolean, so this
				// hide event always fires.
				AutoCompletionPanel.this.firePropertyChange(COMPLETION_VISIBILITY_CHANGE, getPopupMenu(), Boolean.valueOf(false));
			}
		}
	};

	/**
	 * Optional; while it is null, neither the icon nor the provider's custom painting is drawn.
	 */
	private Image backgroundIcon;
	/**
	 * Last pointer position over the field, updated on mouse moves and read by getCursor; both are
	 * 0 before any move.
	 */
	private int mouseX, mouseY;
	/**
	 * Enabled by default; setCalculationsEnabled switches caretUpdate's searching off and on.
	 */
	private boolean calculationsEnabled = true;

	// Replace all list model values
	private void setListModel(List<CompletionRow> choices) {
		// Builds a fresh model from the given rows and does nothing before init creates the list.
		if (getChoiceList() != null) {
			final DefaultListModel model = new DefaultListModel();
			for (final CompletionRow row : choices) {
				model.addElement(row);
			}
			getChoiceList().setModel(model);
		}
	}

	// Setters & getters
	private void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	private void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	private void setListScroller(JScrollPane listScroller) {
		this.listScroller = listScroller;
	}

	private JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	private String getCriteria() {
		return criteria;
	}

	private JScrollPane getListScroller() {
		return listScroller;
	}

	private JList getChoiceList() {
		return choiceList;
	}

	public List<CompletionRow> getChoices() {
		return choices;
	}

	/**
	 * Get the completer's input field: this will return a jtextfield or a
	 * subclass of it.
	 * 
	 * @return an input field
	 */
	public JTextField getInputField() {
		return inputField;
	}

	/**
	 * Snapshot of the rows now shown, used as the old value of the model event; it is empty before
	 * init.
	 */
	private List<CompletionRow> getListModelValues() {
		if (getChoiceList() == null) {
			return new ArrayList<CompletionRow>();
		}

		final ListModel model = getChoiceList().getModel();
		final List<CompletionRow> values = new ArrayList<CompletionRow>();
		for (int i = 0; i < model.getSize(); i++) {
			values.add((CompletionRow) model.getElementAt(i));
		}

		return values;
	}

	public void setProvider(AutoCompletionDataProvider completerProvider) {
		provider = completerProvider;
	}

	public void setBackgroundIcon(Image image) {
		this.backgroundIcon = image;
	}

	/**
	 * Returns false before init as well as while the popup is hidden.
	 */
	public boolean isPopupVisible() {
		return popupMenu != null && popupMenu.isVisible();
	}

	public void setCalculationsEnabled(boolean enabled) {
		this.calculationsEnabled = enabled;
	}
}
