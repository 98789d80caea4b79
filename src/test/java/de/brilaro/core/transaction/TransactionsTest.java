/*
 * Tests that a TransactionableMap started over a plain HashMap shows its own changes at once but
 * writes them to the store only on commit, and drops them all on rollback.
 */
package de.brilaro.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import de.brilaro.core.transaction.memory.TransactionableMap;

public class TransactionsTest {

	@Test
	public void changesStayApartUntilCommit() {
		Map<String, String> store = new HashMap<String, String>();
		store.put("kept", "1");
		store.put("removed", "2");

		TransactionableMap<String, String> tx = Transactions.start(store);
		tx.put("added", "3");
		tx.remove("removed");
		assertEquals("3", tx.get("added"));
		assertNull(tx.get("removed"));
		// Size counts the transaction's view, kept and added with removed gone, so it is 2; the
		// store still holds its own two keys.
		assertEquals(2, tx.size());
		assertFalse(store.containsKey("added"));
		assertEquals("2", store.get("removed"));

		Transactions.commit(tx);
		assertEquals("3", store.get("added"));
		assertFalse(store.containsKey("removed"));
		assertEquals("1", store.get("kept"));
	}

	@Test
	public void rollbackDropsTheChanges() {
		Map<String, String> store = new HashMap<String, String>();
		store.put("kept", "1");
		TransactionableMap<String, String> tx = Transactions.start(store);
		tx.clear();
		tx.put("added", "3");
		// Even a clear followed by a put leaves the store with only its one original entry after
		// rollback.
		Transactions.rollback(tx);
		assertEquals(1, store.size());
		assertEquals("1", store.get("kept"));
	}
}
