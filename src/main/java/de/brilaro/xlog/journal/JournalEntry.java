/*
 * Base type for one journal record: it captures the session, a numeric priority and the creation
 * time, and serializes them as an entry element whose remaining attributes come from the subclass
 * through writePayload. Priorities follow JournalLog's scale, where smaller numbers are more
 * severe. The isAndroid* predicates sort them into buckets, and doConsoleLog prints only when a
 * bucket matches.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class JournalEntry
{
   final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

   /**
    * Captured when the entry object is created rather than when it is written, so a store that
    * writes later still records the original time.
    */
   final long timestamp = System.currentTimeMillis();

   final String session;

   final int priority;

   public JournalEntry(String session, int priority)
   {
      this.session = session;
      this.priority = priority;
   }

   /**
    * Returns the stored priority value, one of the priority constants of {@link JournalLog}.
    */
   public int getPriority()
   {
      return priority;
   }

   /**
    * writePayload runs while the entry start tag is still open, so subclasses can add attributes
    * there; the flush pushes each finished element to the output.
    */
   public void write(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
   {
      xml.startTag(null, "entry");
      xml.attribute(null, "session", session);
      xml.attribute(null, "priority", Integer.toString(priority));
      xml.attribute(null, "timestamp", Long.toString(timestamp));
      xml.attribute(null, "journalEntryType", getJournalType());

      writePayload(xml);

      xml.endTag(null, "entry");

      xml.flush();
   }

   protected abstract void writePayload(XmlSerializer serializer) throws IOException;

   public String getJournalType()
   {
      return getClass().getSimpleName();
   }

   public abstract void logConsole();

   public boolean isAndroidWarn()
   {
      return priority == JournalLog.WARNING;
   }

   /**
    * Priorities 0 through 3 (emergency to error) fall in this bucket, and so does any negative
    * value.
    */
   public boolean isAndroidError()
   {
      return priority < JournalLog.WARNING;
   }

   public boolean isAndroidInfo()
   {
      return priority == JournalLog.NOTICE || priority == JournalLog.INFORMATIONAL;
   }

   public boolean isAndroidDebug()
   {
      return priority == JournalLog.DEBUG;
   }

   /**
    * A priority of 8 or above matches no bucket and prints nothing, while -1 counts as an error
    * and is printed.
    */
   protected void doConsoleLog(String tag, String msg)
   {
      if (isAndroidDebug())
         System.out.println(tag + ": " + msg);
      else if (isAndroidInfo())
         System.out.println(tag + ": " + msg);
      else if (isAndroidWarn())
         System.out.println(tag + ": " + msg);
      else if (isAndroidError())
         System.out.println(tag + ": " + msg);
   }

   protected void doConsoleLog(String tag, String msg, Throwable tr)
   {
      if (isAndroidDebug())
         System.out.println(tag + ": " + msg);
      else if (isAndroidInfo())
         System.out.println(tag + ": " + msg);
      else if (isAndroidWarn())
         System.out.println(tag + ": " + msg);
      else if (isAndroidError())
         System.out.println(tag + ": " + msg);
   }

}
