/*
 * Journal store that writes entries as XML to one file and copies that same file on transfer,
 * flushing after each entry so transfer sees everything logged.
 */
package de.brilaro.xlog.journal.stores;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.JournalEntry;
import de.brilaro.xlog.journal.JournalStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple store writes to and reads from the same file.
 */
public class JournalSimpleFileStore implements JournalStore
{
	private OutputStream    mOutputStream;
	private FastXMLSerializer mSerializer;
	private File            mLogFile;
	private boolean         mAppend;

	public JournalSimpleFileStore(File logFile, boolean append) throws IOException
	{
		this.mLogFile = logFile;
		this.mAppend = append;
		openLog();
	}

	private void openLog() throws IOException
	{
		// With append true, entries follow whatever the file already holds and transfer returns
		// that older content too; with false the file is truncated on open.
		mOutputStream = new BufferedOutputStream(new FileOutputStream(mLogFile, mAppend));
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
		// The file is reread from its start on every call and copied in 8 KB chunks.
		FileInputStream in = new FileInputStream(mLogFile);
		byte[] buf = new byte[8192];
		int bytes = 0;
		while ((bytes = in.read(buf)) != -1)
		{
			out.write(buf, 0, bytes);
		}
		in.close();
	}

	@Override
	public void close() throws IOException
	{
		mOutputStream.close();
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}
}
