/*
 * Wraps a date picker in a small panel that edits one date field, start or due, for one task or
 * for several tasks at once. The backup model set through setBackUpModel chooses the field. Its
 * load copies the task's date into the picker, save writes the picker's date back and asks the UI
 * service to store it, and reset clears the date. Saves come from the picker's action event and
 * from the editor losing focus after its text parses. Resets come from the reset button, or from
 * Enter on blank text. A model must be set before any of these events fire, since every handler
 * calls it directly.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.PolishUtil;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConfConfigurable;
import com.lorrenix.core.domain.Task;
import com.lorrenix.core.util.DateUtil;
import com.lorrenix.core.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.calendar.SingleDaySelectionModel;

public class TaskDatePicker extends JPanel implements ActionListener {

	private static final Log log = LogFactory.getLog(TaskDatePicker.class);

	/**
	 * Checked first in the editor's focus-lost handler; while it is true, typed text is neither
	 * parsed nor saved.
	 */
	private boolean pickerWidgetActivated = false;

	private static final long serialVersionUID = 1L;

	private DateTimePicker datePicker;

	/**
	 * Tried first when parsing typed text, with dateFormat as the fallback; both are replaced by
	 * reloadDateFormatters, and the handler reads the fields at each focus loss.
	 */
	private SimpleDateFormat dateTimeFormat = UIConfConfigurable.Formatters.createDateTimeFormatter();

	private SimpleDateFormat dateFormat = UIConfConfigurable.Formatters.createDateFormatter();

	/**
	 * Model interface for the date picker.
	 */
	public abstract class AbstractBackUpModel {
		/**
		 * The task whose date is edited; the multi-task models put a scratch task here that holds
		 * the shared value.
		 */
		private Task task;

		public void setTask(Task task) {
			this.task = task;
		}

		public Task getTask() {
			return task;
		}

		/**
		 * Writes the picker's current date into the task and saves it; reset clears the date
		 * instead, and load copies the task's date into the picker.
		 */
		abstract void save();

		abstract public void load();

		abstract void reset();
	} // end class AbstractBackUpModel

	/**
	 * Call after the configured formats change; only text parsed afterwards uses the new formats.
	 */
	public void reloadDateFormatters() {
		this.dateTimeFormat = UIConfConfigurable.Formatters.createDateTimeFormatter();
		this.dateFormat = UIConfConfigurable.Formatters.createDateFormatter();
	}

	public class StartBackUpModel extends AbstractBackUpModel {
		public StartBackUpModel(Task task) {
			setTask(task);
		}

		@Override
		public void load() {
			// With no task the picker is cleared, so the previous task's date does not stay on
			// screen.
			if (getTask() == null) {
				getDatePicker().setDate(null);
				return;
			}
			Date date = getTask().getStartDate();
			if (date != null) {
				// Stored dates pass through convertToCurrentTZ for display; save applies
				// convertToGMT0 on the way back.
				date = DateUtil.convertToCurrentTZ(date);
			}
			getDatePicker().setDate(date);
		}

		@Override
		public void save() {
			Date date = datePicker.getDate();
			if (date != null) {
				date = DateUtil.convertToGMT0(date);
			}
			// A start later than the due date is clamped to it: with due 10 March and a picked
			// start of 12 March, the stored start becomes 10 March.
			Date due = getTask().getDueDate();
			if (due != null) {
				if (date.after(due)) {
					date = due;
				}
			}
			getTask().setStartDate(date);
			LorreNix.getUIService().save(getTask());
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}

		@Override
		void reset() {
			getTask().setStartDate(null);
			LorreNix.getUIService().save(getTask());
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}
	} // end class StartBackUpModel

	public class DueBackUpModel extends AbstractBackUpModel {

		public DueBackUpModel(Task task) {
			setTask(task);
		}

		@Override
		public void load() {
			if (getTask() == null) {
				getDatePicker().setDate(null);
				return;
			}
			Date date = getTask().getDueDate();
			if (date != null) {
				date = DateUtil.convertToCurrentTZ(date);
			}
			getDatePicker().setDate(date);
		}

		@Override
		public void save() {
			Date date = datePicker.getDate();
			if (date != null) {
				date = DateUtil.convertToGMT0(date);
			}
			// Mirror of the start rule: a due date before the start is raised to the start date.
			Date start = getTask().getStartDate();
			if (start != null) {
				if (date.before(start)) {
					date = start;
				}
			}
			getTask().setDueDate(date);
			LorreNix.getUIService().save(getTask());
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}

		@Override
		void reset() {
			getTask().setDueDate(null);
			LorreNix.getUIService().save(getTask());
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}
	} // end class DueBackUpModel

	private AbstractBackUpModel backUpModel;

	public TaskDatePicker() {

		addFocusListener(new DatePickerFocusListener());
		setOpaque(false);

		setFocusable(true);
		datePicker = new DateTimePicker();

		datePicker.getMonthView().setTodayBackground(Color.BLUE);

		datePicker.setTimeZone(TimeZone.getDefault());

		// replace the default selection model by handling of single clicks (allow unselect)
		SingleDaySelectionModel singleDayModel = new SingleDaySelectionModel();
		datePicker.getMonthView().setSelectionModel(singleDayModel);
		datePicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Catching action: " + e);
			}
		});
		final JFormattedTextField editor = datePicker.getEditor();
		// Twelve columns, centred text and a font 1.25 times the default size, so 12 pt becomes 15
		// pt.
		editor.setColumns(12);
		editor.setEditable(true);
		editor.setRequestFocusEnabled(true);

		editor.setHorizontalAlignment(JTextField.CENTER);
		editor.addKeyListener(new DatePickerKeyListener());
		final Font font = editor.getFont();
		editor.setFont(font.deriveFont(font.getSize2D() * 1.25f));

		editor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				((DateTimePicker) getDatePicker()).updateToday();

				if (pickerWidgetActivated) {
					return;
				}
				final String tx = editor.getText();
				Date date = null;
				try {
					// Text is parsed as date and time first, then as a date alone; if both fail
					// the first exception is rethrown, so the warning below is logged and nothing
					// is saved.
					try {
						date = dateTimeFormat.parse(tx);
					} catch (ParseException pe) {
						try {
							date = dateFormat.parse(tx);
						} catch (ParseException pe2) {
							throw pe; // report the first failure
						}
					}
					if (date != null && TaskDatePicker.this.datePicker.getDate() != null) {
						// Both times are cut to whole minutes, so 10:15:05 and 10:15:50 count as
						// equal and no save happens.
						long t1 = TaskDatePicker.this.datePicker.getDate().getTime() / 60000;
						long t2 = date.getTime() / 60000;
						if (t1 == t2)
							return; // no change
					}
					TaskDatePicker.this.datePicker.setDate(date, tx.length() <= 8); // override time if not given
					// The picker is updated before save because save reads the date back from the
					// picker, not from the parsed value.
					TaskDatePicker.this.datePicker.changeDate();
					getBackUpModel().save();
				} catch (ParseException pe) {
					log.warn("Failed to parse date, not saving: '" + tx + "'");
				}
			}
		});

		// The picker's second child is taken as its popup button to swap the icon; the cast
		// depends on that component order.
		final JButton popupButton = (JButton) datePicker.getComponent(1);
		popupButton.setIcon(ResourceRepository.CALENDAR);
		datePicker.addActionListener(this);
		datePicker.addResetListener(new ResetListener());
		PolishUtil.configureTextComponent(datePicker.getEditor());
		setLayout(new BorderLayout(0, 0));
		add(datePicker, BorderLayout.CENTER);
		this.setBorder(new EmptyBorder(2, 2, 2, 2));
	}

	class ResetListener implements ActionListener {
		public ResetListener() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			((DateTimePicker) getDatePicker()).clearIt();
			getDatePicker().getMonthView().cancelSelection();
			getBackUpModel().reset();
		}
	} // end class ResetListener

	class DatePickerFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			// The panel takes focus only to hand it on to the editor, where typing happens.
			getDatePicker().getEditor().requestFocusInWindow();
		} // end focusGained
	}

	class DatePickerKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter on blank text clears the date; non-blank text is handled when the editor loses
			// focus.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				JFormattedTextField editor = TaskDatePicker.this.datePicker.getEditor();
				String text = editor.getText();
				if (StringUtil.isBlank(text)) {
					// calling reset
					TaskDatePicker.this.backUpModel.reset();
				}
			}
		}
	}

	public JXDatePicker getDatePicker() {
		return datePicker;
	}

	public void setBackUpModel(AbstractBackUpModel backUpModel) {
		this.backUpModel = backUpModel;
	}

	public AbstractBackUpModel getBackUpModel() {
		return backUpModel;
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ActionEvent e) {
		final Date date = datePicker.getDate();
		// A null date means the picker was cleared; reset handles that case, so nothing is saved
		// here.
		if (date == null) { // cleared
			return;
		}
		backUpModel.save();
	}

	/**
	 * The constructor sets the time zone only once; call this after the default zone changes.
	 */
	public void resetTimeZone() {
		datePicker.setTimeZone(TimeZone.getDefault());
	}

	public class MultiStartBackUpModel extends AbstractBackUpModel {
		private Task baseTask = new Task(); //Temp Task for GUI
		private Collection<Task> taskList;

		public MultiStartBackUpModel(Collection<Task> tasks) {
			boolean allsame = true;
			//Don't do anything if list is size 0 or 1
			if (tasks.size() <= 1)
				return;

			// Neighbouring tasks are compared in order; a pair with a null start on either side is
			// skipped, and the first differing pair stops the scan and leaves the scratch start
			// null.
			Iterator<Task> it = tasks.iterator();
			Task prev = it.next();
			while (it.hasNext()) {
				Task task = it.next();
				if (task.getStartDate() == null || prev.getStartDate() == null) {
					prev = task;
					continue;
				}
				if (task.getStartDate().compareTo(prev.getStartDate()) != 0) {
					allsame = false;
					break;
				}
				prev = task;
			}

			// The shared value comes from the last task visited, so starts of 5 May, 5 May and
			// null give null.
			if (allsame)
				baseTask.setStartDate(prev.getStartDate());

			setTask(baseTask);
			taskList = tasks;
		}

		@Override
		public void load() {
			if (getTask() == null) {
				getDatePicker().setDate(null);
				return;
			}
			Date date = getTask().getStartDate();
			if (date != null) {
				date = DateUtil.convertToCurrentTZ(date);
			}
			getDatePicker().setDate(date);
		}

		@Override
		public void save() {
			// requires taskList to be set, i.e. more than one task
			Date date = datePicker.getDate();
			if (date != null) {
				date = DateUtil.convertToGMT0(date);
			}
			// The date goes to the scratch task first and is then copied to every listed task,
			// each saved separately, with no start/due clamping.
			getTask().setStartDate(date);
			Iterator<Task> it = taskList.iterator();
			while (it.hasNext()) {
				Task task = it.next();
				task.setStartDate(baseTask.getStartDate());
				LorreNix.getUIService().save(task);
			}
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}

		@Override
		void reset() {
			// Clearing the scratch task and copying its null start to each listed task removes the
			// start date from all of them.
			getTask().setStartDate(null);
			Iterator<Task> it = taskList.iterator();
			while (it.hasNext()) {
				Task task = it.next();
				task.setStartDate(baseTask.getStartDate());
				LorreNix.getUIService().save(task);
			}
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}
	} // end class MultiStartBackUpModel

	public class MultiDueBackUpModel extends AbstractBackUpModel {
		private Task baseTask = new Task(); //Temp Task for GUI
		private Collection<Task> taskList;

		public MultiDueBackUpModel(Collection<Task> tasks) {
			boolean allsame = true;
			//Don't do anything if list is size 0 or 1
			if (tasks.size() <= 1)
				return;

			// Same scan as the start model, applied to due dates.
			Iterator<Task> it = tasks.iterator();
			Task prev = it.next();
			while (it.hasNext()) {
				Task task = it.next();
				if (task.getDueDate() == null || prev.getDueDate() == null) {
					prev = task;
					continue;
				}
				if (task.getDueDate().compareTo(prev.getDueDate()) != 0) {
					allsame = false;
					break;
				}
				prev = task;
			}

			if (allsame)
				baseTask.setDueDate(prev.getDueDate());

			setTask(baseTask);
			taskList = tasks;
		}

		@Override
		public void load() {
			if (getTask() == null) {
				getDatePicker().setDate(null);
				return;
			}
			Date date = getTask().getDueDate();
			if (date != null) {
				date = DateUtil.convertToCurrentTZ(date);
			}
			getDatePicker().setDate(date);
		}

		@Override
		public void save() {
			// requires taskList to be set, i.e. more than one task
			Date date = datePicker.getDate();
			if (date != null) {
				date = DateUtil.convertToGMT0(date);
			}
			// Same write-through as the start model: scratch task first, then each listed task
			// saved on its own.
			getTask().setDueDate(date);
			Iterator<Task> it = taskList.iterator();
			while (it.hasNext()) {
				Task task = it.next();
				task.setDueDate(baseTask.getDueDate());
				LorreNix.getUIService().save(task);
			}
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}

		@Override
		void reset() {
			getTask().setDueDate(null);
			Iterator<Task> it = taskList.iterator();
			while (it.hasNext()) {
				Task task = it.next();
				task.setDueDate(baseTask.getDueDate());
				LorreNix.getUIService().save(task);
			}
			LorreNix.getUIService().requestTaskInfoPanelFocus();
		}
	} // end class MultiDueBackUpModel

} // end class TaskDatePicker
