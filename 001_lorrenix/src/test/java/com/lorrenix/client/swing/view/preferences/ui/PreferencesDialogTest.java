/*
 * Checks the preferences dialog and the element lists behind it on a booted client. One test picks
 * a date format in the dialog opened from the menu and checks that it reaches the client
 * preferences and the system properties. One checks the calendar-connector defaults for a
 * logged-in user. One cycles through every offered language, checking that the dialog preselects
 * it and that reloading translations fills each String field of Tr from that language's bundle.
 * Because Tr is static, the language test restores the previous language afterwards.
 */
package com.lorrenix.client.swing.view.preferences.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;

import com.lorrenix.client.swing.view.preferences.model.ComboPrefElement;
import com.lorrenix.client.swing.view.preferences.model.PrefElement;
import com.lorrenix.client.swing.view.preferences.model.PrefElementsBuilder;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PreferencesDialogTest {

	@BeforeClass
	public static void boot() throws Exception {
		BootedApp.boot();
	}

	@Test
	public void okInTheDialogFromTheMenuStoresTheClientPreferences() throws Exception {
		// The dialog offers the current language; stored as the client's, OK changes no language and
		// asks for no restart.
		Properties language = new Properties();
		language.put("tgt.language", Tr.getLanguage());
		LorreNix.getUIService().updateClientPreferences(language);

		SwingUtilities.invokeLater(() -> BootedApp.menuItem("preferences").doClick());
		PreferencesDialog dialog = waitForDialog();
		BootedApp.onEdt(() -> {
			// The date-format box is found by its content: three items, with the year-month-day
			// entry last. Index 2 picks that entry, which is stored as yy-MM-dd.
			BootedApp.find(dialog, JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() == 3
					&& Tr.PREFERENCES_DATEFORMAT_YMD.equals(c.getItemAt(2))).setSelectedIndex(2);
			BootedApp.find(dialog, JButton.class, b -> Tr.OK.equals(b.getText())).doClick();
			return null;
		});

		// OK disposes the dialog, so it is no longer displayable.
		assertFalse(dialog.isDisplayable());
		assertEquals("yy-MM-dd", LorreNix.getUIService().getClientProperty("tgt.dateformat"));
		// Nobody is logged in: open() still puts the stored client values into the system properties.
		BootedApp.onEdt(() -> null);
		try {
			assertEquals("yy-MM-dd", System.getProperty("tgt.dateformat"));
		} finally {
			// The property is cleared so later tests do not see it.
			System.clearProperty("tgt.dateformat");
		}
	}

	@Test
	public void theCalendarConnectorElementsOfferTheSyncRangePollIntervalAndConflictStrategy() throws Exception {
		BootedApp.login("gcal_prefs");
		try {
			Properties values = new Properties();
			for (PrefElement element : PrefElementsBuilder.getGoogleConnectorPrefElements()) {
				// Values are turned into strings, so the numeric defaults compare as text.
				values.put(element.getKey(), String.valueOf(element.getValue()));
			}
			assertEquals("7", values.get("daysBefore"));
			assertEquals("7", values.get("daysAfter"));
			assertEquals("15", values.get("pollInterval"));
			assertEquals("trustLocal", values.get("conflictStrategy"));
		} finally {
			BootedApp.logout();
		}
	}

	@Test
	public void eachOfferedLanguageIsShownAsStoredAndTranslatesEveryTextAtTheNextStart() throws Exception {
		// The first global element is the language combo. The order of its value list is the index
		// i that the dialog should preselect.
		ComboPrefElement languages = (ComboPrefElement) PrefElementsBuilder.getGlobalPrefElements()[0];
		String current = Tr.getLanguage();
		try {
			for (int i = 0; i < languages.getValueValues().length; i++) {
				Properties language = new Properties();
				language.put("tgt.language", languages.getValueValues()[i]);
				LorreNix.getUIService().updateClientPreferences(language);

				SwingUtilities.invokeLater(() -> BootedApp.menuItem("preferences").doClick());
				PreferencesDialog dialog = waitForDialog();
				int[] selected = BootedApp.onEdt(() -> {
					// The language box has six items starting with English, and the time-zone box
					// is taken as the first box with more than ten items.
					int[] boxes = { BootedApp.find(dialog, JComboBox.class, c -> c.getItemCount() == 6
							&& Tr.LANGUAGE_ENGLISH.equals(c.getItemAt(0))).getSelectedIndex(),
							BootedApp.find(dialog, JComboBox.class, c -> c.getItemCount() > 10).getSelectedIndex() };
					// The dialog is disposed without OK, so the stored language stays the one set
					// above.
					dialog.dispose();
					return boxes;
				});
				assertEquals(i, selected[0]);
				// No time zone stored (or the default one): the first entry, the system's.
				assertEquals(0, selected[1]);

				// What the next start does with the stored language.
				Tr.setLanguage(LorreNix.getUIService().getClient().getLocale());
				Tr.initTranslations();
				Properties bundle = new Properties();
				// Index 0 loads the base bundle, and every later language loads the bundle
				// suffixed with its language code.
				bundle.load(Tr.class.getResourceAsStream("/messages" + (i > 0 ? "_" + Tr.getLanguage() : "") + ".properties"));
				for (Field field : Tr.class.getFields()) {
					if (field.getType() == String.class) {
						// Each public String field of Tr must equal its bundle entry. The key is
						// the field name lowercased with underscores turned into dots, for example
						// LOGIN_CONNECT_ERROR becomes login.connect.error.
						assertEquals(field.getName(), bundle.getProperty(field.getName().toLowerCase().replace('_', '.')),
								field.get(null));
					}
				}
			}
		} finally {
			// Puts back the language that was active before the loop, so later tests see their
			// usual texts.
			Tr.setLanguage(current);
			Tr.initTranslations();
		}
	}

	/**
	 * Scans the showing windows every 50 ms, up to 200 times, about 10 seconds, before failing.
	 */
	private static PreferencesDialog waitForDialog() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Arrays.asList(Window.getWindows())) {
				if (w instanceof PreferencesDialog && w.isShowing()) {
					return (PreferencesDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the preferences dialog did not open");
	}
}
