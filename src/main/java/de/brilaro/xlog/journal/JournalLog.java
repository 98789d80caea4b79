/*
 * Front end of the journal: it filters entries by priority, optionally echoes them to the console,
 * hands them to a JournalStore, and can write the store's contents as an XML report. The session
 * string is read from the provider once, in the constructor, and stamped on each entry built by d
 * and e.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.FastXMLSerializer;
import de.brilaro.xlog.journal.entries.LogEntryMessage;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;

import java.io.IOException;
import java.io.OutputStream;

public class JournalLog
{
   public static final String LOG_XML_CHARSET = "UTF-8";

   /**
    * Smaller numbers are more severe: 0 is the most severe level and 7 (DEBUG) the least.
    */
   public static final int EMERGENCY = 0;

   public static final int ALERT = 1;

   public static final int CRITICAL = 2;

   public static final int ERROR = 3;

   public static final int WARNING = 4;

   public static final int NOTICE = 5;

   public static final int INFORMATIONAL = 6;

   public static final int DEBUG = 7;

   /**
    * Entries whose priority is numerically above this value are dropped; the default of DEBUG
    * passes every level from 0 to 7.
    */
   private int mMinimumPriority = DEBUG;

   private boolean mPrintToConsole = true;

   private JournalStore mJournalStore;

   private String mSession;

   public JournalLog(JournalLogSessionProvider journalLogSessionProvider, JournalStore journalStore)
   {
      mJournalStore = journalStore;
      mSession = journalLogSessionProvider.getSession();
   }

   public JournalStore getJournalStore()
   {
      return mJournalStore;
   }

   public String getSession()
   {
      return mSession;
   }

   /**
    * Logs the entry if its priority passes the minimum priority; failures are only printed.
    */
   public synchronized void log(JournalEntry entry)
   {
      if (entry == null || entry.priority > mMinimumPriority)
         return;

      // The console echo and the store append run under the instance lock, so concurrent callers
      // cannot interleave entries. Any exception from either step is printed and swallowed, so log
      // never throws to its caller.
      try
      {
         if (mPrintToConsole)
         {
            entry.logConsole();
         }

         mJournalStore.log(entry);
      } catch (Exception e)
      {
         System.out.println(getClass().getName() + ":" + e);
      }
   }

   public void d(Object src, String tag, String msg)
   {
      int priority = DEBUG;
      // Checked before the entry is built, so filtered calls create no objects; log repeats the
      // check.
      if (priority > getMinimumPriority())
         return;

      JournalEntry entry = new LogEntryMessage(this.mSession, src != null ? src.getClass() : null, src, tag, priority, msg);

      log(entry);
   }

   public void e(Object src, String tag, Throwable tr)
   {
      int priority = ERROR;
      if (priority > getMinimumPriority())
         return;
      JournalEntry entry = new LogEntryThrowable(this.mSession, src != null ? src.getClass() : null, src, tag, priority, tr);
      log(entry);
   }

   public void setPrintToConsole(boolean printToConsole)
   {
      mPrintToConsole = printToConsole;
   }

   public void report(OutputStream out) throws IOException
   {
      FastXMLSerializer serializer = new FastXMLSerializer();
      String charSet = LOG_XML_CHARSET;
      serializer.setOutput(out, charSet);
      serializer.startDocument(charSet, true);
      serializer.startTag(null, "journalReport");
      serializer.attribute(null, "version", "1.0");
      serializer.startTag(null, "journal");
      // The empty text makes the serializer close the pending journal start tag, and the flush
      // writes it out. As a result the store's raw bytes, written straight to out, land inside the
      // journal element.
      serializer.text("");
      serializer.flush();

      mJournalStore.transfer(out);

      serializer.endTag(null, "journal");
      serializer.endTag(null, "journalReport");
      serializer.endDocument();
   }

   public int getMinimumPriority()
   {
      return mMinimumPriority;
   }
}
