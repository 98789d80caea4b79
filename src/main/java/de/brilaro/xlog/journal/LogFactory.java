/*
 * Keeps one process-wide factory, created lazily, that hands out a Logger per source object and
 * owns the root journal those loggers write to.
 */
package de.brilaro.xlog.journal;

import de.brilaro.xlog.journal.stores.JournalInMemory;

import java.util.WeakHashMap;

/**
 * Central provider to give each source an access to the root journal
 * 
 */
public class LogFactory
{

   private static LogFactory sFactory;

   private JournalLog mLog;
   /**
    * Keys are held weakly, so a cache entry disappears once its source is collected. Each logger
    * is bound to the root journal current at its creation, so a later setRootJournal does not
    * reach loggers already cached.
    */
   private WeakHashMap<Object, Logger> mLogger = new WeakHashMap<Object, Logger>();

   public Logger getLogger(Object src)
   {
      Logger l = LogFactory.getInstance().mLogger.get(src);
      if (l == null)
      {
         l = new LoggerJournalLogImpl(LogFactory.getInstance().getRootJournal(), src);

         LogFactory.getInstance().mLogger.put(src, l);
      }

      return l;
   }

   public static LogFactory getInstance()
   {
      if (sFactory == null)
         sFactory = new LogFactory();

      return sFactory;
   }

   public void setRootJournal(JournalLog log)
   {
      mLog = log;
   }

   public JournalLog getRootJournal()
   {
      if (mLog == null)
      {
         System.err.println("WARN: no setup of Journal");

         mLog = new JournalLog(new RandomSessionProvider(), new JournalInMemory());
      }
      return mLog;
   }
}
