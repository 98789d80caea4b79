/*
 * Checks that Streams.arrayOf wraps a byte array as a ByteArray with matching size and elements,
 * and that Streams.writeBytes writes those bytes unchanged to a DataOutputStream.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;

import org.junit.Test;

import std.ByteArray;

public class StreamsTest {

	@Test
	public void arrayOfWrapsAnArrayWithoutAnInstance() throws Exception {
		ByteArray array = Streams.arrayOf(new byte[] { 1, 2, 3 });
		assertEquals(3, array.size());
		assertEquals(2, array.get(1));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		Streams.writeBytes(new DataOutputStream(bytes), array);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.toByteArray());
	}
}
