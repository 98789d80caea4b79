/*
 * Writes each journal entry as XML to a log file in a given folder and can copy that file, plus
 * any rotated older ones, to another stream. The constructor picks the file set, either through
 * rotateLogs or as a single file, then opens the file for writing. After that, log writes through
 * the shared serializer and flushes, and transfer reads the files back in order.
 */
package de.brilaro.xlog.journal.stores;

import de.brilaro.core.io.UtilFile;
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
 * A store for journal entries writing their output to a file. Depending on the
 * logRotate flag, the older log files are rotated when the store is opened.
 */

public class JournalFileStore implements JournalStore
{


	private boolean mLogRotate  = false;
	/**
	 * Number of numbered log files considered when rotating.
	 */
	private int     mMaxRotate  = 4;
	private String  mLogName;
	private File    mFolder;
	private File    mLogFile;
	private File[]  mRotatedLogs;

	private OutputStream    mOutputStream;
	private FastXMLSerializer mSerializer;

	public JournalFileStore(File folder, String logName) throws IOException
	{
		this.mLogName = logName;
		this.mFolder = folder;
		if (!folder.exists())
		{
			throw new IllegalArgumentException("journal store folder not available " + folder);
		}

		if (mLogRotate)
		{
			rotateLogs();
		}
		else
		{
			// Without rotation the single file <name>0.log is both the write target and the only
			// file that transfer copies.
			mLogFile = new File(mFolder, mLogName + "0.log");
			mRotatedLogs = new File[1];
			mRotatedLogs[0] = mLogFile;
		}
		openLog();
	}

	private void openLog() throws IOException
	{
		// FileOutputStream without append truncates, so a file of the same name from an earlier
		// run is replaced.
		mOutputStream = new BufferedOutputStream(new FileOutputStream(mLogFile));
		mSerializer = new FastXMLSerializer();
		mSerializer.setOutput(mOutputStream, "UTF-8");
	}

	private void rotateLogs()
	{
		File[] rotatedLogs = new File[mMaxRotate];
		File[] oldLogs = new File[mMaxRotate];
		File[] newLogs = new File[mMaxRotate];
		// move the existing logs aside, then shift each of them one index up
		for (int i = 0; i < oldLogs.length; i++)
		{
			rotatedLogs[i] = new File(mFolder, mLogName + i + ".log");
			if (rotatedLogs[i].exists())
			{
				oldLogs[i] = new File(rotatedLogs[i].getAbsolutePath() + "_tmp");
				rotatedLogs[i].renameTo(oldLogs[i]);
			}
		}
		// The shift stops at the first index that had no file, so after a gap the later files keep
		// their _tmp names.
		for (int i = 0; i < oldLogs.length && oldLogs[i] != null; i++)
		{
			File log = oldLogs[i];
			File newLog = new File(mFolder, mLogName + (i + 1) + ".log");
			log.renameTo(newLog);
			newLogs[i + 1] = newLog;
		}
		mLogFile = new File(mFolder, mLogName + "0.log");
		newLogs[0] = mLogFile;
		if (newLogs[mMaxRotate] != null)
		{
			UtilFile.delete(newLogs[mMaxRotate]);
			newLogs[mMaxRotate] = null;
		}
		mRotatedLogs = newLogs;
	}


	@Override
	public synchronized void log(JournalEntry logEntry) throws IllegalArgumentException, IllegalStateException, IOException
	{
		logEntry.write(mSerializer);
		// Flushing after every entry means transfer, which reads the file back, sees every entry
		// logged so far.
		mOutputStream.flush();
	}

	@Override
	public synchronized void transfer(OutputStream out) throws IOException
	{
		// Files are copied in array order, skipping null slots, in 8 KB chunks.
		for (File logFile : mRotatedLogs)
		{
			if (logFile != null)
			{
				FileInputStream in = new FileInputStream(logFile);
				byte[] buf = new byte[8192];
				int bytes = 0;
				while ((bytes = in.read(buf)) != -1)
				{
					out.write(buf, 0, bytes);
				}
				in.close();
			}
		}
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
