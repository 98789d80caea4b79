/*
 * Journal store that writes each entry as XML to a caller-supplied stream and flushes it after
 * every entry; it cannot hand its content back.
 */
package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.IOException;
import java.io.OutputStream;

public class JournalOutputstream implements JournalStore
{
	private OutputStream    mOutputStream;
	private FastXMLSerializer mSerializer;

	public JournalOutputstream(OutputStream outputstream) throws IOException
	{
		this.mOutputStream = outputstream;
		openLog();
	}

	private void openLog() throws IOException
	{
		mSerializer = new FastXMLSerializer();
		mSerializer.setOutput(mOutputStream, "UTF-8");
	}

	@Override
	public synchronized void log(JournalEntry logEntry) throws IllegalArgumentException, IllegalStateException, IOException
	{
		logEntry.write(mSerializer);
		mOutputStream.flush();
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException
	{
		// Written data is not kept, so transfer always fails with an IOException.
		throw new IOException("transfer not supported");
	}

	@Override
	public void close() throws IOException
	{
		// Closing the store closes the caller's stream, so the store takes ownership of it.
		mOutputStream.close();
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}

}
