/*
 * getInputStream returns one in-memory properties line for any file asked for. With that, the test
 * checks that getDualProperty returns the stored value rather than the default "bye".
 */
package com.lorrenix.core.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class AbstractConfigurationTest {

	@Test
	public void aDualPropertyWithADefaultIsReadFromThePropertiesFile() {
		AbstractConfiguration conf = new AbstractConfiguration() {
			@Override
			public InputStream getInputStream(String file) {
				return new ByteArrayInputStream("lorrenix.test.greeting=hello\n".getBytes());
			}
		};
		try {
			assertEquals("hello", conf.getDualProperty("missing.ini", "/test.properties", "lorrenix.test.greeting", "bye"));
		} finally {
			// Clears the key from the system properties so a value left there does not reach other
			// tests.
			System.clearProperty("lorrenix.test.greeting");
		}
	}
}
