package com.lorrenix.client.swing;

import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds what the program's modal dialogs show while the event thread waits inside them (open them
 * with SwingUtilities.invokeLater), and answers its message boxes.
 */
public final class Dialogs {

	private Dialogs() {
	}

	/**
	 * The first component of the type that passes the test in a showing window, waited for up to 15 s.
	 */
	public static <T> T await(Class<T> type, Predicate<T> test) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (;;) {
			T found = BootedApp.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					T t = w.isShowing() ? BootedApp.find(w, type, test) : null;
					if (t != null) {
						return t;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + type.getSimpleName() + " shown");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for the message box whose message contains the text and closes it with the option.
	 */
	public static void answer(String text, int option) throws Exception {
		JOptionPane pane = await(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
		SwingUtilities.invokeLater(() -> pane.setValue(option));
	}
}
