/*
 * Logs an exception and shows it in a dialog over the frame from LorreNix.getFrame(). The dialog
 * holds a message, a read-only scrolling area with the printed stack trace and that of the direct
 * cause, and a row of buttons. Everything is built afresh on each call inside handleInternalError,
 * and nothing is kept between calls.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog showing the error stacktrace to the user.
 * 
 */
public class ErrorDialog {
	private static final Log log = LogFactory.getLog(ErrorDialog.class);

	/**
	 * Shows a dialog with some kind of internal error
	 * 
	 * @param ex
	 *            the exception
	 */
	public static void handleInternalError(Exception ex) {
		log.warn(ex);

		// Escape is bound in createRootPane because JDialog builds its root pane during
		// construction. Escape, OK and the close button all dispose the dialog.
		final JDialog dialog = new JDialog(LorreNix.getFrame()) {
			@Override
			protected JRootPane createRootPane() {
				final JRootPane rootPane = new JRootPane();
				final KeyStroke stroke = KeyStroke.getKeyStroke("ESCAPE");
				final Action actionListener = new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent actionEvent) {
						dispose();
					}
				};
				final InputMap inputMap = rootPane
						.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
				inputMap.put(stroke, "ESCAPE");
				rootPane.getActionMap().put("ESCAPE", actionListener);

				return rootPane;
			}
		};

		dialog.setTitle(Tr.ERROR_INTERNAL_TITLE);

		final JPanel panel = new JPanel();
		final BorderLayout layout = new BorderLayout(20, 20);
		panel.setLayout(layout);
		panel.setBorder(new EmptyBorder(20, 20, 20, 20));

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// The trace is printed into an in-memory buffer so it can become the text area's contents.
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);

		// The direct cause's trace is added after its own heading; only this one level of cause is
		// handled here.
		if (ex.getCause() != null) {
			printWriter.append("\n" + Tr.ERROR_CAUSEDBY + ":\n");
			ex.getCause().printStackTrace(printWriter);
		}

		panel.add(new JLabel(Tr.ERROR_INTERNAL_MESSAGE), BorderLayout.NORTH);

		final JTextArea textArea = new JTextArea(stringWriter.toString());
		final JScrollPane scrollPane = new JScrollPane(textArea);
		final BevelBorder border = new BevelBorder(BevelBorder.LOWERED);
		scrollPane.setBorder(border);
		textArea.setEditable(false);
		// Rows and columns give the area a preferred size of 15 lines by 40 columns, which pack
		// uses for the dialog size; longer traces scroll.
		textArea.setRows(15);
		textArea.setColumns(40);
		panel.add(scrollPane, BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		final JButton okButton = new JButton(Tr.OK);
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		buttonPanel.add(okButton);
		final JButton reportButton = new JButton(Tr.REPORT_ERROR);
		reportButton.setEnabled(false);
		buttonPanel.add(reportButton);

		panel.add(buttonPanel, BorderLayout.SOUTH);

		dialog.add(panel);
		// Pressing Enter anywhere in the dialog activates OK.
		dialog.getRootPane().setDefaultButton(okButton);
		// pack runs after every component is added so the dialog's size fits them.
		dialog.pack();

		// Centers the dialog over the parent frame before it is shown.
		dialog.setLocationRelativeTo(LorreNix.getFrame());
		dialog.setVisible(true);
	}

}
