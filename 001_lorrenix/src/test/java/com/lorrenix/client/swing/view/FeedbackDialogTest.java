/*
 * Checks the feedback dialog opened from the menu: a sent message is posted to a local feedback
 * server and stored, and a server failure shows an error while the dialog stays open with its
 * text. Each case starts the server on port 80, opens the dialog with a menu click, fills and
 * sends it on the event thread, and answers the message pane that follows; the server is stopped
 * in finally.
 */
package com.lorrenix.client.swing.view;

import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.Dialogs;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.stubs.feedback.FeedbackServer;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FeedbackDialogTest {

	/**
	 * The page is http://feedback.example/feedback.php; the surefire JVM's hosts file names this
	 * machine, where the stand-in listens on port 80.
	 */
	@Test
	public void feedbackFromTheMenuIsPostedToTheFeedbackPage() throws Exception {
		BootedApp.boot();
		File received = new File(BootedApp.store(), "feedback.jsonl");
		FeedbackServer server = new FeedbackServer(80, received);
		server.start();
		try {
			// The click is queued instead of run through onEdt, since opening the dialog may hold
			// the event thread until it closes.
			SwingUtilities.invokeLater(() -> BootedApp.menuItem("feedback").doClick());
			FeedbackDialog dialog = Dialogs.await(FeedbackDialog.class, d -> true);
			BootedApp.onEdt(() -> {
				// Index 0 is the type that is stored as Bug, as the assertion shows.
				dialog.messagetypeCombo.setSelectedIndex(0);
				dialog.messageArea.setText("Crashed & burned");
				dialog.emailTextField.setText("me@example.org");
				dialog.sendButton.doClick();
				return null;
			});
			Dialogs.answer(Tr.FEEDBACK_SUCCESS_MESSAGE, JOptionPane.OK_OPTION);
			String stored = new String(Files.readAllBytes(received.toPath()), "UTF-8");
			// The stored line must hold the fields in this order, with the ampersand kept as it
			// is, not escaped.
			assertTrue(stored, stored.contains("\"email\":\"me@example.org\",\"type\":\"Bug\",\"message\":\"Crashed & burned\""));
		} finally {
			server.stop();
		}
	}

	@Test
	public void feedbackTheServerFailsToStoreStaysInTheDialog() throws Exception {
		BootedApp.boot();
		// A folder in place of the feedback file: the page answers 500.
		File folder = new File(BootedApp.store(), "feedback-folder");
		folder.mkdirs();
		FeedbackServer server = new FeedbackServer(80, folder);
		server.start();
		try {
			SwingUtilities.invokeLater(() -> BootedApp.menuItem("feedback").doClick());
			FeedbackDialog dialog = Dialogs.await(FeedbackDialog.class, d -> true);
			BootedApp.onEdt(() -> {
				dialog.messageArea.setText("Not lost");
				return null;
			});
			// Queued, so this thread is free to answer the error pane the failed send shows.
			SwingUtilities.invokeLater(() -> dialog.sendButton.doClick());
			Dialogs.answer(Tr.ERROR_SERVER_INTERACTION, JOptionPane.OK_OPTION);
			// After the error the dialog stays open, the send button is enabled again and the
			// message is unchanged.
			BootedApp.waitFor("the dialog ready to send again", () -> dialog.isShowing()
					&& dialog.sendButton.isEnabled() && "Not lost".equals(dialog.messageArea.getText()));
			SwingUtilities.invokeLater(dialog::dispose);
		} finally {
			server.stop();
		}
	}
}
