/*
 * Modal dialog that collects a feedback type, a free-text message and an optional e-mail address,
 * then posts them as a URL-encoded form to a fixed feedback URL. The constructor builds the grid
 * layout, wires the Send and Cancel listeners and then shows itself, so creating the dialog is all
 * a caller does. SendListener locks the controls, rejects an empty message, maps the chosen type
 * to a fixed English value, writes the form, reads the reply to its end and disposes the dialog.
 * On any failure it unlocks the controls and keeps the dialog open.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.LookAndFeelConfigurer;
import com.lorrenix.client.swing.Tr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedbackDialog extends JDialog {
    /**
     * Endpoint opened by SendListener; because the form body is written to it, the request goes
     * out as a POST.
     */
    static final String LORRENIX_FEEDBACK_URL = "http://feedback.example/feedback.php";
    private static final Log log = LogFactory.getLog(FeedbackDialog.class);

    /**
     * Values sent in the type field. They stay fixed whatever language the combo labels are shown
     * in, and combo indexes 0, 1 and 2 map to them in that order.
     */
    static final String BUG = "Bug";
    static final String FEATURE_REQUEST = "Feature Request";
    static final String SUGGESTION = "Suggestion";

    /**
     * Read and locked by SendListener; its item order must match the index switch there.
     */
    JComboBox messagetypeCombo;
    JTextArea messageArea;
    JButton sendButton;

    JTextField emailTextField;

    /**
     * Modal because of the true flag, so the setVisible call at the end blocks the caller until
     * Send or Cancel disposes the dialog.
     */
    public FeedbackDialog(JFrame owner) {
        super(owner, true);
        setTitle(Tr.FEEDBACK);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(new EmptyBorder(5, 5, 0, 5));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);

        // type label
        JLabel typeLabel = new JLabel(Tr.FEEDBACK_TYPE);
        gbc.gridx = 0;
        gbc.gridy = 0;
        content.add(typeLabel, gbc);

        // combobox
        messagetypeCombo = new JComboBox(new String[] {
            Tr.FEEDBACK_TYPE_BUG,
            Tr.FEEDBACK_TYPE_FEATURE,
            Tr.FEEDBACK_TYPE_SUGGESTION,
        });
        // Index 2 preselects the suggestion entry.
        messagetypeCombo.setSelectedIndex(2);
        gbc.gridx = 1;
        gbc.gridy = 0;
        content.add(messagetypeCombo, gbc);

        // comment label
        JLabel messageLabel = new JLabel(Tr.FEEDBACK_COMMENT);
        gbc.gridx = 0;
        gbc.gridy = 1;
        content.add(messageLabel, gbc);

        // message area
        messageArea = new JTextArea();
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        JScrollPane scroll = new JScrollPane(messageArea);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        // The message area spans three columns and five rows (rows 2 to 6) and takes all extra
        // space, which is why the e-mail row sits at row 7.
        gbc.gridwidth = 3;
        gbc.gridheight = 5;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 2;

        content.add(scroll, gbc);

        // e-mail
        JLabel emailLabel = new JLabel(Tr.FEEDBACK_EMAIL);
        // The same constraints object is reused, so span, weights and fill are reset here;
        // otherwise the label would inherit the text area's stretch.
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 7;
        content.add(emailLabel, gbc);

        emailTextField = new JTextField();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridx = 1;
        gbc.gridy = 7;
        content.add(emailTextField, gbc);

        add(content, BorderLayout.CENTER);

        // add buttons panel
        JPanel buttonRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));

        sendButton = new JButton(Tr.SEND);
        sendButton.addActionListener(new SendListener());
        buttonRowPanel.add(sendButton);

        JButton cancelButton = new JButton(Tr.CANCEL);
        cancelButton.addActionListener(new CancelListener());
        buttonRowPanel.add(cancelButton);

        this.add(buttonRowPanel, BorderLayout.SOUTH);

        // pack computes preferred sizes, but the fixed size set right after replaces them; the
        // minimum keeps the dialog at least 300 by 200.
        this.pack();
        setMinimumSize(new Dimension(300, 200));
        setSize(new Dimension(480, 326));
        setLocationRelativeTo(owner);
        setVisible(true);
    }



    /**
     * Starts the dialog on its own on the event thread. Look and feel and translations are set up
     * first because the constructor reads the Tr texts. With a null owner, setLocationRelativeTo
     * centres the dialog on screen.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LookAndFeelConfigurer.initLookAndFeel();
                Tr.initTranslations();
                new FeedbackDialog(null);
            }
        });
    }

    private class SendListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // All controls stay disabled while sending and are re-enabled only when the message is
            // rejected as empty or could not be sent.
            messagetypeCombo.setEnabled(false);
            messageArea.setEditable(false);
            emailTextField.setEditable(false);
            sendButton.setEnabled(false);
            
            // Only a fully empty text is refused; a message of spaces passes and is sent.
            if(messageArea.getText().length() == 0) {
                JOptionPane.showMessageDialog(
                        FeedbackDialog.this, 
                        Tr.FEEDBACK_EMPTY_MESSAGE, 
                        Tr.FEEDBACK_EMPTY_TITLE, 
                        JOptionPane.ERROR_MESSAGE);

                messagetypeCombo.setEnabled(true);
                messageArea.setEditable(true);
                emailTextField.setEditable(true);
                sendButton.setEnabled(true);
            } else {
                try {
                    String type = null;
                    // The default branch only applies to an index outside 0..2, and then the
                    // displayed, possibly translated, label is sent.
                    switch (messagetypeCombo.getSelectedIndex()) {
                        case 0:
                            type = BUG;
                            break;
                        case 1:
                            type = FEATURE_REQUEST;
                            break;
                        case 2:
                            type = SUGGESTION;
                            break;
                        default:
                            type = (String) messagetypeCombo.getSelectedItem();
                    }

                    String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(emailTextField.getText(), "UTF-8");
                    data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(type, "UTF-8");
                    data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(messageArea.getText(), "UTF-8");

                    URL url = new URL(LORRENIX_FEEDBACK_URL);
                    URLConnection conn = url.openConnection();
                    // Enabling output is what lets the body be written; for an HTTP URL that turns
                    // the request into a POST.
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    // Asking for the input stream completes the exchange. The reply is read to the
                    // end and discarded; only getting through without an exception counts as
                    // success.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while (rd.readLine() != null) {
                    }
                    wr.close();
                    rd.close();
                } catch (Exception ex) {
                    // Any failure here, including network errors and error replies, keeps the
                    // dialog open with the message so the user can send it again.
                    log.error(ex, ex);
                    JOptionPane.showMessageDialog(
                            FeedbackDialog.this,
                            Tr.ERROR_SERVER_INTERACTION,
                            Tr.ERROR_TITLE,
                            JOptionPane.ERROR_MESSAGE);

                    messagetypeCombo.setEnabled(true);
                    messageArea.setEditable(true);
                    emailTextField.setEditable(true);
                    sendButton.setEnabled(true);
                    return;
                }

                // Queued rather than shown now, so the dispose below runs first and the success
                // box appears after the dialog has closed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(FeedbackDialog.this,
                                Tr.FEEDBACK_SUCCESS_MESSAGE,
                                Tr.FEEDBACK_SUCCESS_TITLE,
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });

                dispose();
            }
        }
    }

    /**
     * Closes the dialog without sending anything.
     */
    private class CancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }

    }
}
