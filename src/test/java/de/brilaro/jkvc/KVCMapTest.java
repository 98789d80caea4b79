/*
 * Tests that maps got from MemSessionProviderBuilder under one name share their entries, and that
 * keys match regardless of case, so "Key", "key" and "KEY" reach the same entry.
 */
package de.brilaro.jkvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.brilaro.jkvc.mem.MemSessionProviderBuilder;

public class KVCMapTest {

	@Test
	public void mapsOfOneNameShareTheirEntries() {
		KVCMap<String> map = MemSessionProviderBuilder.createMap("kvc-test");
		map.put("Key", "value");
		KVCMap<String> again = MemSessionProviderBuilder.getMap("kvc-test");
		assertEquals("value", again.get("key"));
		again.remove("KEY");
		assertFalse(map.containsKey("key"));
		assertNull(map.get("key"));
	}
}
