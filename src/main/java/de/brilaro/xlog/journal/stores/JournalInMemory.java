package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Caches not more than n log entries (discards the oldest once this number is exceeded) in memory. The default
 * maximum number of entries is two billion (int maximum).
 */
public class JournalInMemory implements JournalStore
{
	private LinkedList<JournalEntry> mEntries;
	/**
	 * The cap is Integer.MAX_VALUE, so eviction happens only after that many entries.
	 */
	private int mMaxEntries;

	public JournalInMemory()
	{
		this.mEntries = new LinkedList<JournalEntry>();
		this.mMaxEntries = Integer.MAX_VALUE;
	}

	@Override
	public synchronized void log(JournalEntry logEntry) throws IOException
	{
		mEntries.addLast(logEntry);

		// Each call adds one entry, so dropping at most one keeps the list at mMaxEntries.
		if (mEntries.size() > mMaxEntries)
		{
			mEntries.removeFirst();
		}
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException
	{
		// A fresh serializer is used on every call. The whole cache is written again each time,
		// and the entries stay in memory.
		FastXMLSerializer serializer = new FastXMLSerializer();
		serializer.setOutput(out, "UTF-8");
		for (JournalEntry e : mEntries)
		{
			e.write(serializer);
		}
		serializer.flush();
	}

	@Override
	public void close() throws IOException
	{

	}

	@Override
	public boolean isPersistent()
	{
		// Entries are lost when the process ends.
		return false;
	}
}
