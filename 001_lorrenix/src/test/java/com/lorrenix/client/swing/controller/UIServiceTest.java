/*
 * Tests UIService in the booted program: how client preferences are merged, and that its post
 * worker survives a job that throws.
 */
package com.lorrenix.client.swing.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.LorreNix;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class UIServiceTest {

	@BeforeClass
	public static void boot() {
		BootedApp.boot();
	}

	@Test
	public void clientPreferencesMergeAndKeepTheLanguageOnlyAsTheLocale() throws Exception {
		UIService ui = LorreNix.getUIService();
		ui.updateClientPreferences(props("tgt.fontsize", "14"));
		// Only a real change of language returns true, so sending the same value again right after
		// returns false.
		assertTrue("a new language needs a restart", ui.updateClientPreferences(props("tgt.language", "cs")));
		assertFalse(ui.updateClientPreferences(props("tgt.language", "cs")));
		assertEquals("14", ui.getClientProperty("tgt.fontsize"));
		// The language ends up as the client's locale and is not kept among the client properties.
		assertEquals("cs", ui.getClient().getLocale());
		assertNull(ui.getClientProperty("tgt.language"));
	}

	@Test
	public void aFailingPostJobLeavesTheWorkerRunningTheLaterOnes() throws Exception {
		LorreNix.getUIService().invoke(() -> {
			throw new IllegalStateException("a failing job");
		}, "failing job");
		// settle queues a countdown on the same worker and fails after 10 s if it never runs, so
		// passing shows the worker went on after the exception.
		BootedApp.settle();
	}

	private static Properties props(String key, String value) {
		Properties p = new Properties();
		p.put(key, value);
		return p;
	}
}
