/*
 * Key-manager contract on top of IPersistence: it creates keys (cloned on demand, or rebuilt from
 * a DATEntry), creates DATEntry records by offset and size, and opens transaction maps that are
 * later committed or rolled back.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.internal.DATEntry;

import java.io.IOException;

public interface IKeymanager extends IPersistence {

  IKey createKey(IKey key, boolean forceClone);

  IKey createKey(DATEntry entry);

  DATEntry createEntry(IKey key, boolean marshalled, long offset, long size);

  TransactionableMap<IKey,DATEntry> transactionStart();

  <K, V> void transactionCommit(TransactionableMap<K, V> transaction) throws IOException;

  <K, V> void transactionRollback(TransactionableMap<K, V> transaction);
}
