/*
 * Shows and edits whatever tasks are selected in the UI service: name, tags and notes editors,
 * start and due date pickers, and a read-only info area. The constructor registers the panel as an
 * event listener and then calls createPanel, which puts the editors into the content panel that
 * createContent must already have built. Each supported event leads to refreshContent, which runs
 * refresh_ on the event thread while holding the panel lock. refresh_ first writes pending edits
 * back through the FieldDataProvider map, then rebinds pickers and providers and rebuilds the info
 * text for no, one or many selected tasks. Editors write back when they lose focus or on Tab or
 * Ctrl+Enter, and reload on Escape.
 */
package com.lorrenix.client.swing.view.taskinfo;

import com.lorrenix.client.swing.PolishUtil;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.FocusablePanel;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConf;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.client.swing.view.context.ContextPanel;
import com.lorrenix.client.swing.view.tasklist.TaskDatePicker;
import com.lorrenix.core.domain.Identifiable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.util.ObjectUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskInfoPanel extends FocusablePanel implements TGTEventListener {

	/**
	 * Shown only when exactly one task is selected.
	 */
	private JLabel labelName;

	private static final Log log = LogFactory.getLog(TaskInfoPanel.class);
	
	/**
	 * The name returned by getComponentName.
	 */
	public static final String NAME = "taskinfopanel"; //$NON-NLS-1$
	
	/**
	 * BorderLayout panel built in createContent. createPanel adds the editors to its centre and
	 * the date column to its east side.
	 */
	JPanel content;
	/**
	 * Zero-size, borderless button. It is focusable only while refresh_ runs, so focus has
	 * somewhere to go when the focused editor is disabled or hidden.
	 */
	JButton fakeFocusHolder;
	
	
	/**
	 * Re-entry guard. A refresh requested while one is running is dropped, not queued.
	 */
	private final AtomicBoolean refreshing = new AtomicBoolean(false);
	
	/**
	 * Maps each editor to the provider that syncs it with its task. Listeners look providers up by
	 * event source, and refresh_ flushes all of them. addListeners fills it for nameField and
	 * notesTextArea.
	 */
	private Map<Component, FieldDataProvider> componentSynchronizers = new HashMap<Component, FieldDataProvider>();

	
	private TaskDatePicker startPicker;
	private TaskDatePicker duePicker;



	/**
	 * Rebuilt on every handleEvent call, so a changed date format setting shows on the next
	 * refresh.
	 */
	private SimpleDateFormat dateTimeFormat = UIConfConfigurable.Formatters.createDateTimeFormatter();
	
	public TaskInfoPanel() {
		
		LorreNix.getUIService().addListener(this);
		
		createPanel();
		
	}
	
	
	@Override
	public String getComponentName() {
		return NAME;
	}
	
	public void refreshContent() {
		
		// Returns at once if a refresh is already in progress, whether on this thread or another.
		if ( !refreshing.compareAndSet(false, true) ) {
			return;
		}
		
		try {
		
			log.debug("refreshTaskInfo"); //$NON-NLS-1$
			
			// refresh_ touches Swing components, so it always runs on the event thread. A
			// caller on another thread blocks until it finishes, without holding the panel lock
			// that the event thread's focus handler waits for.
			if ( SwingUtilities.isEventDispatchThread() ) {
				
				synchronized (TaskInfoPanel.this) {
					refresh_();
				}
				
			} else {
				
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							synchronized (TaskInfoPanel.this) {
								refresh_();
							}
						}
					});
				} catch (Exception e) {
					// A failure inside refresh_ or an interrupted wait is only logged. The finally
					// block still clears the flag.
					log.error(e, e);
				}
			
			}


		} finally {
			// Cleared in every case, so the next event can refresh again.
			refreshing.set(false);
		}
		
				
	}

	
	/**
	 * Chooses a mode from the selection size: null or empty means neither flag is set, so fields
	 * are cleared and the method returns early; 1 sets singleselect; 3 sets multiselect.
	 */
	private void refresh_() {
		Collection<Task> tasks = LorreNix.getUIService().getSelectedTasks();
		Task task = null;
		
		boolean multiselect = false;
		boolean singleselect = false;
		
		if ( tasks != null && tasks.size() > 0) {
			
			if ( tasks.size() == 1 ) {
				task = tasks.iterator().next();
				singleselect = true;
			} else {
				multiselect = true;
			}
		}

		
		// Flushes unsaved edits while each provider still holds the previous task. After the
		// rebinding below, the typed text would be lost or written to the wrong task.
		for ( FieldDataProvider fdp : componentSynchronizers.values() ) {
			fdp.toDB();
		}
		

		// Lets focus fall onto the placeholder while editors are disabled below, instead of onto
		// an unrelated component.
		fakeFocusHolder.setFocusable(true);
		
		
		// Date pickers work for one or many tasks. Name, tags and notes are editable only for a
		// single task.
		startPicker.getDatePicker().setEnabled(singleselect || multiselect);
		duePicker.getDatePicker().setEnabled(singleselect || multiselect);
		
		startPicker.getDatePicker().getEditor().setEnabled(singleselect || multiselect);
		duePicker.getDatePicker().getEditor().setEnabled(singleselect || multiselect);
		
		contextAssist.getInputField().setEnabled(singleselect);
		contextAssist.getInputField().setVisible(singleselect);
		
		
		
		labelTags.setVisible(singleselect);
		
		nameField.setEnabled(singleselect);
		nameField.setVisible(singleselect);
		
		labelName.setVisible(singleselect);

		notesTextArea.setEnabled(singleselect);
		notesTextArea.setVisible(singleselect);
		labelNotes.setVisible(singleselect);
		
		
		metaInfoArea.setText(""); //$NON-NLS-1$
		
		// Nothing selected: attachTask(null) makes every provider hold no task and blanks the
		// fields.
		if ( task == null && (!multiselect) ) {
			
			fakeFocusHolder.setFocusable(false);
			
			attachTask(null); //remove any related attachments to the db
			
			revalidate();
			repaint();
			
			return;
		}
		
		
		//attach to UI components:
		 
		if ( singleselect ) {
			attachTask(task);
		}

		
		if ( multiselect ) {
			// Clears the single-task providers first, so name, notes and tags hold no task. Then
			// only the pickers are bound to all the tasks.
			attachTask(null);
			attachTasks(tasks);
			
			
			//set status message:
			
			StringBuffer buf = new StringBuffer();
			
			
			buf.append(MessageFormat.format(Tr.META_AREA_SELECTED_TASKS,tasks.size()));
			
			
			//if multi, compute total time spent:
			
			long totalSpent = 0;
			
			// Sums tracked time across the selection and skips tasks that have none.
			for ( Iterator<Task> multit = tasks.iterator(); multit.hasNext();) {

				Task t = multit.next();
				
				if ( t.getTrackedTime() != null ) {
					totalSpent += t.getTrackedTime();
				}
				
			}
			
			if ( totalSpent > 0 ) {
				
				if ( buf.length() > 0 ) { buf.append("\n"); } // if there was a status message, append as new line
				
				// Example: 45 gives the seconds text with 45. 600 gives 10 minutes. 3700 gives
				// 3700/60 = 61 minutes, then 61/60 = 1 hour, so hours 1 and minutes 61 - 60 = 1.
				// Leftover seconds are dropped.
				if ( totalSpent/60 == 0 ) {
					buf.append(MessageFormat.format(Tr.META_AREA_MULTISELECT_TIME_SPENT_SECONDS,totalSpent));
				} else if ( totalSpent/60/60 > 0 ) {
					Long hours = totalSpent/60/60;
					Long minutes = (totalSpent/60 - (hours * 60));
					buf.append(MessageFormat.format(Tr.META_AREA_MULTISELECT_TIME_SPENT_HOURS,hours,minutes));
				} else {
					buf.append(MessageFormat.format(Tr.META_AREA_MULTISELECT_TIME_SPENT_MINUTES,totalSpent/60));
				}

			}
			
			metaInfoArea.setText(buf.toString());
			
		}

		
		// Builds up to three lines (created, time spent, completed). A newline is added only when
		// earlier text exists.
		if ( singleselect ) {
			
			setTitle(task.getLabel());
	
			StringBuffer meta = new StringBuffer();
			
			if ( task.getCreatedDate() != null ) {
				meta.append(Tr.CREATED + ": " + dateTimeFormat.format(task.getCreatedDate())); //$NON-NLS-1$
			}
			
			if ( task.getTrackedTime() != null && task.getTrackedTime() > 0 ) {
				
				if ( meta.length() > 0 ) { meta.append("\n"); } //$NON-NLS-1$
				
				// Example: 7500 gives mins 125, shown as hours 2 and minutes 5. 40 gives mins 0,
				// so the seconds text shows 40.
				long mins = task.getTrackedTime()/60;
				
				
				
				// A task still in progress gets "+..." after its time.
				String inProg = task.isInprogress() ? "+..." : ""; //$NON-NLS-1$
				
				if ( mins > 0 ) {
					if ( mins/60 > 0) {
						Long hours = mins/60;
						Long minutes = mins - (hours * 60);
						meta.append(MessageFormat.format(Tr.META_AREA_SINGLESELECT_TIME_SPENT_HOURS, hours, minutes) + inProg);
					} else {
						meta.append(MessageFormat.format(Tr.META_AREA_SINGLESELECT_TIME_SPENT_MINUTES, mins) + inProg);
					}
				} else {
					meta.append(MessageFormat.format(Tr.META_AREA_SINGLESELECT_TIME_SPENT_SECONDS, task.getTrackedTime()) + inProg);
				}

			}
			
			if ( task.getCompletedDate() != null ) {
				
				if ( meta.length() > 0 ) { meta.append("\n"); } //$NON-NLS-1$
				
				meta.append(Tr.COMPLETED + ": " + dateTimeFormat.format(task.getCompletedDate()));					 //$NON-NLS-1$
			}
			
			metaInfoArea.setText(meta.toString());
	
		}
		
		
		// If the placeholder ended up with focus because the focused editor was disabled, focus
		// moves to the notes. The placeholder is then made unfocusable again.
		if ( fakeFocusHolder.isFocusOwner() ) {
			notesTextArea.requestFocus();
		}
		
		fakeFocusHolder.setFocusable(false);
	
		revalidate();
		repaint();
		
	}
	
	
	
	/**
	 * Loads multiple tasks into the UI (perpaing multiselect)
	 * @param tasks
	 */
	private void attachTasks(Collection<Task> tasks) {
		// Replaces each picker's backing model with one covering all the tasks and loads it at
		// once.
		startPicker.setBackUpModel( startPicker.new MultiStartBackUpModel(tasks));
		startPicker.getBackUpModel().load();

		duePicker.setBackUpModel( duePicker.new MultiDueBackUpModel(tasks));
		duePicker.getBackUpModel().load();
	}


	/**
	 * Loads a single task into the UI for editting
	 * @param task
	 */
	private void attachTask(Task task) {
		
		// task may be null; every model and provider then holds no task and clears its field.
		startPicker.setBackUpModel( startPicker.new StartBackUpModel(task));
		startPicker.getBackUpModel().load();

		duePicker.setBackUpModel( duePicker.new DueBackUpModel(task));
		duePicker.getBackUpModel().load();

		completerProvider.setBackingTask(task);
		contextAssist.reload();

		// Providers get the new task before fromDB, because fromDB reads from the task they hold.
		notesProvider.setTask(task);
		nameProvider.setTask(task);

		notesProvider.fromDB();
		nameProvider.fromDB();
		
	}
	
	
	/**
	 * Builds the name, tags and notes editors and the date / meta info column
	 */
	private void createPanel() {
		
		// write back the field when it loses focus
		FocusListener focusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Takes the panel lock that refresh_ runs under, so a write-back cannot interleave
				// with a rebind.
				synchronized (TaskInfoPanel.this) {
					Object source = e.getSource();
					FieldDataProvider sync = componentSynchronizers.get(source);
					if ( sync != null ) {
						sync.toDB();
					}
				}
			}
		};
		
		// ctrl+enter or tab saves and moves on, escape reverts
		KeyListener keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Consuming the event stops Tab or Enter being typed into the text area.
				// transferFocus then moves on, which also fires focusLost.
				if ( (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK)
						|| e.getKeyCode() == KeyEvent.VK_TAB ) {
					FieldDataProvider sync = componentSynchronizers.get(e.getSource());
					if ( sync != null ) {
						sync.toDB();
						e.consume();
						sync.component.transferFocus();
					}
				}
				// Reloads the field from its task and discards the typed text.
				if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					e.consume();
					FieldDataProvider sync = componentSynchronizers.get(e.getSource());
					if ( sync != null ) {
						sync.fromDB();
						e.consume();
					}
				}
			}
		};
		
		// Row 0 holds the start label and picker, row 1 the due label and picker. Row 2, column 1
		// holds the info area.
		GridBagLayout gbl = new GridBagLayout();
		timeWidgets = new JPanel(gbl);
		timeWidgets.setOpaque(false);
		timeWidgets.setBorder(new EmptyBorder(14, 0, 0, 10));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		timeWidgets.add(new JLabel(Tr.DATE_START + ":"), gbc); //$NON-NLS-1$
		
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		startPicker = new TaskDatePicker();
		timeWidgets.add(startPicker, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		timeWidgets.add(new JLabel(Tr.DATE_DUE + ":"), gbc); //$NON-NLS-1$
		
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		duePicker = new TaskDatePicker();
		timeWidgets.add(duePicker, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 2;
		// The large weights let the info cell take all spare space in the column.
		gbc.weightx = 1000;
		gbc.weighty = 1000;
		gbc.insets = new Insets(5, 5, 10, 15);
		gbc.fill = GridBagConstraints.BOTH;
		
		JPanel metaInfoPanel = new JPanel();
		metaInfoPanel.setOpaque(false);
		metaInfoPanel.setLayout(new BorderLayout());
		
		metaInfoArea = new JTextArea();
		metaInfoArea.setEditable(false);
		metaInfoArea.setBorder(new EmptyBorder(14, 4, 0, 0));
		metaInfoArea.setOpaque(false);
		metaInfoArea.setText(""); //$NON-NLS-1$
		metaInfoPanel.add(metaInfoArea, BorderLayout.CENTER);
		timeWidgets.add(metaInfoPanel, gbc);
		
		// Labels sit to the left of their editors in rows 0 to 2: name, tags, notes.
		notesAndContext = new JPanel(new GridBagLayout());
		notesAndContext.setOpaque(false);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 5, 0, 0);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridy = 0;
		
		labelName = new JLabel(Tr.TASK_NAME + ":"); //$NON-NLS-1$
		notesAndContext.add(labelName, constraints);
		
		constraints.gridy = 1;
		labelTags = new JLabel(Tr.TAGS_TITLE + ":"); //$NON-NLS-1$
		notesAndContext.add(labelTags, constraints);
		
		constraints.weightx = 1000;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		// The tags editor and its data provider point at each other. The provider is set before
		// init is called.
		contextAssist = new TaskContextAutoCompletionPanel();
		completerProvider = new ContextAssistDataProvider(contextAssist);
		contextAssist.setProvider(completerProvider);
		contextAssist.init();
		
		constraints.gridy = 0;
		nameField = new JTextField();
		Font f1 = nameField.getFont();
		// Name is shown bold at 1.25 times the default size.
		Font f2 = f1.deriveFont(f1.getSize2D() * 1.25f).deriveFont(Font.BOLD);
		nameField.setFont(f2);
		
		f1 = contextAssist.getInputField().getFont();
		contextAssist.getInputField().setFont(f1.deriveFont(f1.getSize2D() * 1.25f));
		
		PolishUtil.configureTextComponent(nameField);
		notesAndContext.add(nameField, constraints);
		
		constraints.gridy = 1;
		PolishUtil.configureTextComponent(contextAssist.getInputField());
		notesAndContext.add(contextAssist, constraints);
		
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridy = 2;
		labelNotes = new JLabel(Tr.TASK_NOTES + ":"); //$NON-NLS-1$
		notesAndContext.add(labelNotes, constraints);
		
		constraints.weightx = 1000;
		constraints.weighty = 1000;
		constraints.fill = GridBagConstraints.BOTH;
		
		notesTextArea = new JTextArea(3, 0);
		notesTextArea.setLineWrap(true);
		notesTextArea.setWrapStyleWord(true);
		
		Font font = notesTextArea.getFont();
		font = font.deriveFont(UIConfConfigurable.NOTES_AREA_FONTSIZE);
		notesTextArea.setFont(font);
		
		// Styling is applied after the configured size is set. The 1.1 scale below applies to
		// whatever font that call leaves.
		PolishUtil.configureTextComponent(notesTextArea);
		
		f1 = notesTextArea.getFont();
		notesTextArea.setFont(f1.deriveFont(f1.getSize2D() * 1.1f));
		
		JScrollPane notesScroll = new JScrollPane(notesTextArea);
		notesScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		notesScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		notesScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		notesAndContext.add(notesScroll, constraints);
		
		notesAndContext.setBorder(new EmptyBorder(12, 10, 10, 10));
		
		// notes <-> task description
		notesProvider = new FieldDataProvider(notesTextArea) {
			@Override
			public void toDB() {
				if ( task == null ) {
					return;
				}
				String oldValue = task.getDescription();
				String newValue = ((JTextArea) component).getText();
				if ( (oldValue == null && newValue != null)
						|| (oldValue != null && newValue == null)
						|| (oldValue != null && newValue != null && !oldValue.equals(newValue)) ) {
					task.setDescription(newValue);
					super.toDB();
				}
			}
			
			@Override
			public void fromDB() {
				final JTextArea textArea = (JTextArea) component;
				if ( task == null ) {
					textArea.setText(""); //$NON-NLS-1$
					return;
				}
				String description = task.getDescription();
				if ( description == null ) {
					description = ""; //$NON-NLS-1$
				}
				textArea.setText(description);
				// Queued as a later event, so it scrolls to the top after the setText processing
				// has run.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textArea.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
					}
				});
			}
		};
		addListeners(notesTextArea, focusListener, keyListener, notesProvider);
		
		// name field <-> task label
		nameProvider = new FieldDataProvider(nameField) {
			
			private String taskName;
			
			@Override
			public void toDB() {
				if ( task == null ) {
					return;
				}
				String oldValue = taskName;
				String newValue = ((JTextField) component).getText();
				if ( (oldValue == null && newValue != null)
						|| (oldValue != null && newValue == null)
						|| (oldValue != null && newValue != null && !oldValue.equals(newValue)) ) {
					task.setLabel(newValue);
					super.toDB();
				}
			}
			
			@Override
			public void fromDB() {
				if ( task == null ) {
					JTextField textField = (JTextField) component;
					textField.setText(""); //$NON-NLS-1$
					return;
				}
				String text = task.getLabel();
				if ( text == null ) {
					text = ""; //$NON-NLS-1$
				}
				taskName = text;
				JTextField textField = (JTextField) component;
				textField.setText(text);
			}
		};
		addListeners(nameField, focusListener, keyListener, nameProvider);
		
		// No constraint means the centre region of content's BorderLayout.
		content.add(notesAndContext);
		content.add(timeWidgets, BorderLayout.EAST);
	}
	
	
	/**
	 * The component is the map key the listeners look up through the event source.
	 */
	private void addListeners(JComponent comp, FocusListener focusListener, KeyListener keyListener, FieldDataProvider synchronizer) {
		comp.addFocusListener(focusListener);
		comp.addKeyListener(keyListener);
		componentSynchronizers.put(comp, synchronizer);
	}


	private JPanel notesAndContext; 
	private JPanel timeWidgets;


	/**
	 * Tag auto-completion editor. Its input field is shown and enabled only when one task is
	 * selected.
	 */
	private TaskContextAutoCompletionPanel contextAssist;


	private ContextAssistDataProvider completerProvider;


	private JTextArea notesTextArea;


	private FieldDataProvider nameProvider;


	private FieldDataProvider notesProvider;


	private JTextComponent nameField;


	private JLabel labelTags;


	private JLabel labelNotes;
	
	/**
	 * Read-only text built by refresh_ from task counts, dates and time spent.
	 */
	private JTextArea metaInfoArea;

	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		
		// Formatters are rebuilt for every event, including codes the switch ignores.
		dateTimeFormat = UIConfConfigurable.Formatters.createDateTimeFormatter();
		startPicker.reloadDateFormatters();
		duePicker.reloadDateFormatters();
		
		switch (eventCode) {
		// These codes plus TIMEZONE_CHANGED must stay in step with SUPPORTED_CODES, or events will be
		// listed but ignored, or handled but never delivered.
		case ALL_CHANGED:
		case TASK_CHANGED:
		case CONTEXT_CHANGED:
		case TIMING_CHANGED:
		case PROJECT_SELECTED:
		case TASK_SELECTED:
		case CONTEXT_SELECTED:
		case TIMING_SELECTED:
		case TASK_NUMBER_CHANGED:
			
			refreshContent();
			
			break;
		
		// Resets both pickers' time zones, then asks the UI service to fire an all-changed event.
		case TIMEZONE_CHANGED:
			

			if ( duePicker != null ) {
				duePicker.resetTimeZone();
			}

			if ( startPicker != null ) {
				startPicker.resetTimeZone();
			}
			
			LorreNix.getUIService().fireAllChanged();
			

			
			break;
			
			default:
				break;
		}
	}
	
	
	@Override
	public void requestKeyboardFocus() {
		// Does nothing if the panel already owns focus.
		if ( isFocusOwner() ) return;
		super.requestFocus();
	}
	
	/**
	 * Builds a read-only field listing the task's contexts and a button. The button opens a
	 * ContextPanel popup, and the selection is saved when the popup loses focus.
	 */
	private JPanel addContextEditor(final Task task) {
		
		GridBagLayout contextEditorLayout = new GridBagLayout();
		JPanel contextEditor = new JPanel(contextEditorLayout);
		contextEditor.setOpaque(false);
		contextEditor.setBackground(null);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		
		final JTextField contextNames = new JTextField(
				
				toString(task.getContexts())
				
				);
		contextNames.setBackground(UIConf.VIEW_BACKGROUND);
		contextNames.setEditable(false);
		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1000;
		contextEditor.add(contextNames, constraints);
		
		final JButton contextEdit = new JButton();
		contextEdit.setIcon(ResourceRepository.TAG_BLUE_EDIT);
		contextEdit.setText(Tr.TASK_ASSIGN_TAGS);
		
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0;

		constraints.insets = new Insets(0,4,0,0);
		
		contextEditor.add(contextEdit, constraints);
		// One-element array, so the anonymous listeners can share and change the flag. Escape
		// clears it to skip saving.
		final boolean[] save = {true};

		contextEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				final Task actionTask = task;
				save[0] = true;
				
				final JPopupMenu popup = new JPopupMenu();
				popup.setNextFocusableComponent(contextEdit);
				final ContextPanel contexts = new ContextPanel();
				contexts.setNextFocusableComponent(contextEdit);
				contexts.setSelectedContexts( actionTask.getContexts());
				popup.add(contexts);
				
				final JFrame frame = LorreNix.getFrame();
				
				// Pixels from the button's bottom edge to 10 px above the frame's bottom edge.
				int toTheBottom = frame.getLocationOnScreen().y + frame.getSize().height - contextEdit.getLocationOnScreen().y - contextEdit.getSize().height - 10;
				
				
				// One row per context plus 2, at least 100 and at most 95% of the frame height.
				// Example: 5 contexts at row height 20 give 102; a 600 px frame caps it at 570.
				int height = Math.min(Math.max(100,LorreNix.getUIService().getContexts().size() * UIConfConfigurable.ROW_HEIGHT_CONTEXT + 2), (int)(frame.getSize().height * .95) );
				
				contexts.setPreferredSize(new Dimension(130, height));
				
				// Shifts the popup up by however much it overruns the space below. Example:
				// toTheBottom 200 and height 300 give y = button height - 100.
				popup.show((Component)e.getSource(), 25, contextEdit.getSize().height - (height - toTheBottom));
			
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						contexts.requestFocus();
					}
				});
				contexts.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								
								// Escape set the flag to false, so the selection is discarded.
								if ( !save[0] ) {
									return;
								}
								
								Set<TaskContext> newContexts = contexts.getSelectedContexts();
								
								
								// The service is called only when the chosen set differs. It gets
								// the single task id and the chosen context ids.
								if ( !ObjectUtil.equals(actionTask.getContexts(), newContexts) ) {
									
									
									ServiceLocator.findService(LorreNixService.class).setTaskContexts(Arrays.asList(new String[]{actionTask.getId()}), Identifiable.Util.toIdsCollection(newContexts));
									
									LorreNix.getUIService().fireAllChanged();
									
								}
								
								
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										TaskInfoPanel.this.requestFocus();
										contextEdit.requestFocus();
									}
								});
								
							}
						});
						
					}
				});
				
				contexts.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent ke) {
						// Enter closes and keeps save true, so the focus-loss handler stores the
						// choice. Escape clears it first.
						if ( ke.getKeyCode() == KeyEvent.VK_ENTER) {
							ke.consume();
							popup.setVisible(false);
							contextEdit.requestFocus();
						}
						if ( ke.getKeyCode() == KeyEvent.VK_ESCAPE ) {
							save[0] = false;
							ke.consume();
							popup.setVisible(false);
							contextEdit.requestFocus();
						}
					}
				});
				
			}
		});
		
		return contextEditor;
		
	}
	
	
	
	
	/**
	 * Copies into a TreeSet, so names come out in the contexts' natural order and the caller's set
	 * is left unchanged. Archived contexts are skipped unless deleted items are shown. Example: A,
	 * archived B and C give "A, C".
	 */
	static final String toString(Set<TaskContext> contexts) {
		contexts = new TreeSet<TaskContext>(contexts);
		StringBuilder result = new StringBuilder(80);
		for (TaskContext context : contexts) {
			if (context.isArchived() && !
					LorreNix.getUIService().isShowDeleted()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(", "); //$NON-NLS-1$ //$NON-NLS-1$
			}
			result.append(context.getLabel());
		}
		return result.toString();
	}


	@Override
	protected JComponent createContent() {

		
		// Content fills the centre. The focus placeholder sits at the south edge.
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		

		content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		content.setBorder(new EmptyBorder(0,0,0,4));
		
		panel.add(content, BorderLayout.CENTER);
		
		fakeFocusHolder = new JButton();
		fakeFocusHolder.setMargin(new Insets(0,0,0,0));
		fakeFocusHolder.setBounds(0,0,0,0);
		fakeFocusHolder.setBorderPainted(false);
		fakeFocusHolder.setFocusPainted(false);
		fakeFocusHolder.setContentAreaFilled(false);
		fakeFocusHolder.setIconTextGap(0);
		// Unfocusable until refresh_ enables it for the rebind.
		fakeFocusHolder.setFocusable(false);
		
		panel.add(fakeFocusHolder, BorderLayout.SOUTH);

		// Only the height of 90 matters here; width comes from the layout.
		content.setPreferredSize(new Dimension(0, 90));
		
		return panel;

	}


	@Override
	protected String getDefaultTitle() {
		return Tr.TASKINFO_TITLE;
	}
	
	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}
	
	/**
	 * Ten codes: the nine that trigger a refresh in handleEvent, plus TIMEZONE_CHANGED.
	 */
	protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(
				Arrays.asList(
						ALL_CHANGED,
						CONTEXT_SELECTED,
						CONTEXT_CHANGED,
						PROJECT_SELECTED,
						TIMING_SELECTED,
						TIMING_CHANGED,
						TASK_SELECTED,
						TASK_CHANGED,
						TASK_NUMBER_CHANGED,
						TIMEZONE_CHANGED
			));

	@Override
	protected boolean hasTopPanel() {
		return false;
	}
	
	@Override
	protected void setTitle(String title) {
		if ( title == null ) {
			label.setText(" ");
		} else {
			label.setText(Tr.TASK_INFO_TITLE);
		}
		repaint();
	}
	
}
