/*
 * Extends the SwingX date picker with a link panel that holds a time check box, hour and minute
 * spinners, an OK button and a reset button. A date with no time is stored as midnight plus one
 * second. setDate reads the seconds field to decide whether to tick the box, and getDate rebuilds
 * the date from the selected day plus the spinner values or the 00:00:01 marker. The editor format
 * switches between a date formatter and a date-time formatter to follow the box. A static
 * initializer registers an addon that maps uiClassID to BasicDateTimePickerUI, whose
 * updateFromDateChanged pushes each new date back into the spinners.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.client.swing.view.UIConfConfigurable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXMonthView;
import org.jdesktop.swingx.calendar.DateSelectionModel;
import org.jdesktop.swingx.calendar.SingleDaySelectionModel;
import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;
import org.jdesktop.swingx.plaf.UIManagerExt;
import org.jdesktop.swingx.plaf.basic.BasicDatePickerUI;

public class DateTimePicker extends JXDatePicker {

    /**
     * The spinners, check box and buttons are all created in prepareLinkPanel and stay null until
     * it runs.
     */
    JSpinner minSpinner;
    JSpinner hourSpinner;
    JCheckBox checkBox;
    JButton resetBtn;
    JButton ok;
    ActionListener resetListener;

    /**
     * Holds "00" to "59", and hours holds "00" to "23". The index equals the numeric value, so
     * mins[7] is "07", which lets setDate select a spinner entry straight from a calendar field.
     */
    private static final String mins[] = createTimeString(60);
    private static final String hours[] = createTimeString(24);

    /**
     * Demo frame: the button calls getDate(true) and discards the result, and the picker starts at
     * the current date and time.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JFrame frame = new JFrame("Test");
                final DateTimePicker picker = new DateTimePicker();

                final JPanel base = new JPanel(new BorderLayout());
                base.add(picker);

                JButton pressMe = new JButton("Press Me!");
                pressMe.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        picker.getDate(true);
                    }
                });
                base.add(pressMe, BorderLayout.SOUTH);

                frame.getContentPane().add(base);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.pack();
                picker.setTimeZone(TimeZone.getDefault());
                picker.setDate(new Date());
                frame.setVisible(true);
            }
        });


    }

    static {
        // Runs once, before the first picker is built, so the look-and-feel defaults can resolve
        // uiClassID to BasicDateTimePickerUI.
        LookAndFeelAddons.contribute(new MyDatePickerAddon());
    }

    /**
     * Instantiates a DatePicker with a default MonthView and a default Linkpanel but with no actual date set.
     */
    public DateTimePicker() {
        // MonthView is an inner class, so it needs this enclosing picker. The single-day model
        // allows only one selected day.
        MonthView monthView = new MonthView(new Date(), new SingleDaySelectionModel());
        monthView.setTraversable(true);
        setMonthView(monthView);
        // Builds the spinners and check box. The null-date branch of setDate checks checkBox for
        // null to cope with calls made before this point.
        prepareLinkPanel();
    }

    public void updateToday() {
        ((MonthView) getMonthView()).updateToday();
    }

    /**
     * Installs exactly one format, which the editor uses both to display and to parse text.
     */
    public void setReturnTimeFormat(boolean timeEnabled) {
        if (timeEnabled) {
            DateFormat[] formats = {UIConfConfigurable.Formatters.createDateTimeFormatter()};
            setFormats(formats);
        } else {
            DateFormat[] formats = {UIConfConfigurable.Formatters.createDateFormatter()};
            setFormats(formats);
        }
    }

    public JPanel prepareLinkPanel() {
        final JPanel newPanel = new JPanel();
        newPanel.setLayout(new FlowLayout());
        // SpinnerListModel holds strings, so every read of a spinner value casts to String and
        // parses it with Integer.parseInt.
        SpinnerListModel hourModel = new SpinnerListModel(createTimeString(24));
        hourSpinner = new JSpinner(hourModel);
        SpinnerListModel minModel = new SpinnerListModel(createTimeString(60));
        minSpinner = new JSpinner(minModel);

        checkBox = new JCheckBox();
        // Toggling the box only enables or disables the spinners and re-applies the time (or the
        // 00:00:01 marker) to the date.
        checkBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                changeDate();
            }
        });

        ok = new JButton(ResourceRepository.CHECKBOX_ON);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Writes the spinner time into the date, matches the format to the box, and puts
                // the month-view selection into the editor before committing.
                changeDate();
                setReturnTimeFormat(isTimeEnabled());
                // The state is read before the commit because committing goes through setDate,
                // which derives the box from the seconds again. An untimed pick is restored
                // afterwards, and changeDate re-applies 00:00:01.
                boolean state = isTimeEnabled();
                getEditor().setValue(getDate(true));
                ActionMap am = getActionMap();
                Action action = am.get(JXDatePicker.COMMIT_KEY);
                // This throws NullPointerException if the action map has no JXDatePicker.COMMIT_KEY
                // entry.
                action.actionPerformed(e);
                if (!state) {
                    checkBox.setSelected(state);
                    changeDate();
                }
            }
        });

        resetBtn = new JButton(ResourceRepository.RED_CROSS);
        resetBtn.setToolTipText(Tr.RESET);
        resetBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // cancelSelection on MonthView fires only CANCEL_KEY; clearIt then empties the
                // date, the box and the spinners.
                getMonthView().cancelSelection();
                clearIt();
            }
        });
        newPanel.add(checkBox);
        newPanel.add(new JLabel("Time:"));
        newPanel.add(hourSpinner);
        newPanel.add(new JLabel(":"));
        newPanel.add(minSpinner);
        newPanel.add(ok);
        newPanel.add(resetBtn);
        setLinkPanel(newPanel);

        return newPanel;
    }

    public void addResetListener(ActionListener listener) {
        resetBtn.addActionListener(listener);
    }

    /**
     * Rather than parsing the editor text, this rebuilds the date from the month-view selection
     * and the spinners, puts it into the editor, and fires COMMIT_KEY to action listeners.
     */
    public void commitEdit() throws ParseException {
        boolean state = isTimeEnabled();
        checkBox.setSelected(state);
        setReturnTimeFormat(state);
        changeDate();
        getEditor().setValue(getDate(true));
        fireActionPerformed(JXDatePicker.COMMIT_KEY);

    }

    public void clearIt() {
        checkBox.setSelected(false);
        setReturnTimeFormat(false);
        // A null date makes setDate untick the box, disable the spinners and reset them to "00".
        setDate(null);
        getEditor().setValue(null);

    }

    public void cancelEdit() {
        clearIt();
        fireActionPerformed(JXDatePicker.CANCEL_KEY);
    }

    public boolean isTimeEnabled() {
        return checkBox.isSelected();
    }

    /**
     * Example: with the box ticked and the spinners at "14" and "05", the selected day becomes
     * 14:05:00.000. With the box unticked it becomes 00:00:01.000 whatever the spinners show.
     * Without a selected or committed date, only the spinners' enabled state changes.
     */
    void changeDate() {

        if (isTimeEnabled()) {
            minSpinner.setEnabled(true);
            hourSpinner.setEnabled(true);
        } else {
            minSpinner.setEnabled(false);
            hourSpinner.setEnabled(false);
        }
        Date date = getDate(true);
        if (date != null) {


            int hours = Integer.parseInt((String) hourSpinner.getValue());
            int min = Integer.parseInt((String) minSpinner.getValue());
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            if (isTimeEnabled()) {
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                // A seconds value of 1 is the marker that setDate and setTimeSpinners read as "no
                // time set".
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            // setDate then reads the seconds again: a value of 1 unticks the box, and 0 ticks it
            // and shows the date-time format.
            setDate(calendar.getTime());
        }
    }

    @Override
    public Date getDate() {
        // Returns the committed date, not an uncommitted month-view selection, with the spinner
        // time or the untimed marker applied.
        return getDate(false);
    }

    /**
     * With current set to true, a day picked in the month view takes priority over the committed
     * date; otherwise the committed date is used. A null result means neither exists.
     */
    public Date getDate(boolean current) {

        Date date = super.getDate();
        if (current) {
            Date selectionDate = getMonthView().getSelectionDate();
            if (selectionDate != null) {
                date = selectionDate;
            }
        }

        if (date != null) {
            // Leading zeros parse normally, so "08" gives 8.
            int hours = Integer.parseInt((String) hourSpinner.getValue());
            int min = Integer.parseInt((String) minSpinner.getValue());
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            if (isTimeEnabled()) {
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            date = calendar.getTime();
        }

        return date;
    }

    @Override
    public void setDate(Date date) {
        setDate(date, false);
    }

    /**
     * The seconds field decides the mode. Example: 09:30:00 ticks the box, sets the spinners to
     * "09" and "30" and uses the date-time format; 00:00:01 unticks the box and uses the date
     * format. fullday forces the untimed mode for any time.
     */
    public void setDate(Date date, boolean fullday) {
        if (date != null) {

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            try {
                if (second == 1 || fullday) {
                    checkBox.setSelected(false);
                    minSpinner.setEnabled(false);
                    hourSpinner.setEnabled(false);
                    setReturnTimeFormat(false);
                } else {
                    checkBox.setSelected(true);
                    minSpinner.setEnabled(true);
                    hourSpinner.setEnabled(true);
                    setReturnTimeFormat(true);

                }

                // HOUR_OF_DAY is 0 to 23 and MINUTE is 0 to 59, which are exactly the index ranges
                // of hours and mins.
                hourSpinner.setValue(hours[hour]);
                minSpinner.setValue(mins[min]);


            } catch (Exception ea) {
                ea.printStackTrace();
            }
        } else {
            if (checkBox != null) {
                checkBox.setSelected(false);
                minSpinner.setEnabled(false);
                hourSpinner.setEnabled(false);
                hourSpinner.setValue(hours[0]);
                minSpinner.setValue(mins[0]);
            }
        }


        Date selectableDate = null;
        try {
            // A PropertyVetoException is swallowed, which leaves selectableDate null.
            selectableDate = getUI().getSelectableDate(date);

        } catch (PropertyVetoException ex) {
        }

        // Read after the spinners were updated, so old is the committed day with the new spinner
        // time applied. When it equals the requested date and no selectable date came back, a
        // "date" change is fired explicitly.
        Date old = getDate();
        if (selectableDate == null && old != null && date != null && old.equals(date)) {
            firePropertyChange("date", getDate(), selectableDate);
        }

        // The superclass stores the date as given; the spinner time is applied only when getDate
        // reads it back.
        super.setDate(date);
    }

    /**
     * Zero-pads single digits. Example: createTimeString(24) gives "00", "01", …, "09", "10", …,
     * "23".
     */
    private static String[] createTimeString(int time) {

        String[] retString = new String[time];
        for (int i = 0; i < time; i++) {
            String timeS = "";
            if (i < 10) {
                timeS = "0";
            }
            timeS += Integer.toString(i);
            retString[i] = timeS;
        }
        return retString;

    }

    /**
     * Same mode detection as setDate, but it neither changes the format nor stores the date. A
     * null date leaves the spinners as they are, and exceptions are dropped silently.
     */
    public void setTimeSpinners(Date date) {
        if (date != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            try {
                if (second == 1) {
                    checkBox.setSelected(false);
                    minSpinner.setEnabled(false);
                    hourSpinner.setEnabled(false);
                } else {
                    checkBox.setSelected(true);
                    minSpinner.setEnabled(true);
                    hourSpinner.setEnabled(true);
                }
                hourSpinner.setValue(hours[hour]);
                minSpinner.setValue(mins[min]);
            } catch (Exception ea) {
            }
        }
    }
    /**
     * Defines a constant for the UI class that is associated with this component.
     */
    public final static String uiClassID = "BasicDateTimePickerUI";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUIClassID() {
        // uiClassID is a compile-time constant, so it holds its value even if this is called while
        // the superclass is still being constructed.
        return uiClassID;
    }

    public static class BasicDateTimePickerUI extends BasicDatePickerUI {

        /**
         * The UI manager creates the UI registered for uiClassID through this factory.
         */
        public static ComponentUI createUI(JComponent c) {
            // A new UI instance is created for each picker component.
            return new BasicDateTimePickerUI();
        }

        /**
         * Updates the month view, the editor and the time spinners from the current date.
         */
        protected void updateFromDateChanged() {
            // Keeps the month containing the current date on screen, or the link day when no date
            // is set. The following lines copy the date into the editor and the time spinners.
            final Date visibleHook = datePicker.getDate() != null ? datePicker.getDate() : datePicker.getLinkDay();
            datePicker.getMonthView().ensureDateVisible(visibleHook);
            datePicker.getEditor().setValue(datePicker.getDate());
            ((DateTimePicker) datePicker).setTimeSpinners(datePicker.getDate());
        }
    }

    /**
     * Bootstrap the ui class
     */
    private static class MyDatePickerAddon extends AbstractComponentAddon {

        public MyDatePickerAddon() {
            super("DateTimePicker");
        }

        @Override
        protected void addBasicDefaults(LookAndFeelAddons addon,
                                        DefaultsList defaults) {
            super.addBasicDefaults(addon, defaults);
            // Maps uiClassID to this UI class name, which the UI manager loads, calling its static
            // createUI for each picker.
            defaults.add(uiClassID, BasicDateTimePickerUI.class.getName());
            defaults.add("DateTimePicker.border", new BorderUIResource
                    (BorderFactory.createCompoundBorder(LineBorder.createGrayLineBorder(),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3))));

            // Reuses the stock SwingX date-picker resource bundle for the UI's texts.
            UIManagerExt.addResourceBundle("org.jdesktop.swingx.plaf.basic.resources.DatePicker");

        }
    }

    /**
     * lastSelection remembers the previous pick so that commitSelection can tell a repeated click
     * from a first click.
     */
    public class MonthView extends JXMonthView {

        public final static String CHANGE_KEY = "monthViewChange";
        private Date lastSelection = null;

        public MonthView(Date date, DateSelectionModel model) {
            super(date, model);
        }

        public void updateToday() {
            setToday(new Date(System.currentTimeMillis()));
        }

        public void commitSelection() {
            // commits only when the same date is selected a second time
            System.out.println(getSelectionDate());
            // Example: clicking day A stores A without committing; clicking A again commits;
            // clicking B replaces the stored date with B. Because the stored date is kept after a
            // commit, a further click on A commits again.
            if (lastSelection != null && lastSelection.equals(getSelectionDate())) {
                fireActionPerformed(JXMonthView.COMMIT_KEY);
            } else {
                lastSelection = getSelectionDate();
            }

        }

        @Override
        public void cancelSelection() {
            // Fires only the cancel action; the selection itself is not cleared here.
            fireActionPerformed(JXMonthView.CANCEL_KEY);
        }
    }
}
