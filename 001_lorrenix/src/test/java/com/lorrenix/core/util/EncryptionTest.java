/*
 * Checks that re-encrypting a non-ASCII password with the salt taken from its stored hash gives a
 * matching hash.
 */
package com.lorrenix.core.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptionTest {

	@Test
	public void aNonAsciiPasswordMatchesItsStoredHash() {
		byte[] stored = Encryption.encryptToBytes("Grüße");
		assertTrue(Encryption.compare(stored, Encryption.encryptToBytes("Grüße", Encryption.getSalt(stored))));
	}
}
