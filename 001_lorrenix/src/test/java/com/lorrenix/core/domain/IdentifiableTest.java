/*
 * Checks that Identifiable.Util.idify returns a byte array with its contents unchanged.
 */
package com.lorrenix.core.domain;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IdentifiableTest {

	@Test
	public void aByteArrayIsSnapshottedAsItIs() {
		byte[] bytes = {1, 2};
		assertArrayEquals(bytes, (byte[]) Identifiable.Util.idify(bytes));
	}
}
