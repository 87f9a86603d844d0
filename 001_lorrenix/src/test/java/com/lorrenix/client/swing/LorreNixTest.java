/*
 * Checks the booted program as a whole: the frame opens on the login screen, Turkish translations
 * load, and the common database exists with one stable client. All tests share one program per
 * JVM, so a test that changes global state puts it back.
 */
package com.lorrenix.client.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.view.login.LoginPanel;
import com.lorrenix.core.domain.Client;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.service.ServiceLocator;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

public class LorreNixTest {

	@BeforeClass
	public static void boot() {
		BootedApp.boot();
	}

	@Test
	public void startsToTheLoginScreen() throws Exception {
		JFrame frame = LorreNix.getFrame();
		// The component tree is walked on the event thread; the predicate accepts any LoginPanel,
		// so the first one found is used.
		LoginPanel login = BootedApp.onEdt(() -> BootedApp.find(frame.getContentPane(), LoginPanel.class, p -> true));
		assertTrue(frame.isVisible());
		assertEquals(Tr.WINDOW_TITLE, frame.getTitle());
		assertTrue(frame.getJMenuBar().getMenuCount() > 0);
		assertNotNull("no login panel in the frame", login);
		assertTrue(login.isShowing());
	}

	@Test
	public void translationsLoadInTurkish() {
		Locale before = Locale.getDefault();
		String language = Tr.getLanguage();
		try {
			Tr.setLanguage("tr");
			// The assertion below expects initTranslations, and not setLanguage alone, to also
			// switch the default locale.
			Tr.initTranslations();
			assertEquals("tr", Locale.getDefault().getLanguage());
			assertNotNull(Tr.MENU_FIND);
		} finally {
			Tr.setLanguage(language);
			Tr.initTranslations();
			Locale.setDefault(before);
		}
	}

	@Test
	public void opensTheCommonDatabaseWithItsClient() {
		Client client = ServiceLocator.findService(LorreNixService.class).getClient();
		// This throws IllegalArgumentException when the stored id is not a UUID, which fails the
		// test.
		UUID.fromString(client.getUuid());
		assertEquals(client.getUuid(), ServiceLocator.findService(LorreNixService.class).getClient().getUuid());
		// The common database file sits directly in the emptied store folder.
		assertTrue(new File(BootedApp.store(), "lorrenix.h2.db").isFile());
	}
}
