/*
 * Adapts Logger calls to JournalLog's d and e, passing the source along and using a null tag for
 * the single-argument forms.
 */
package de.brilaro.xlog.journal;

import java.lang.ref.WeakReference;

public class LoggerJournalLogImpl implements Logger
{

   private final JournalLog mLog;
   /**
    * Weak so that the factory's weak-keyed cache, which stores this logger as the value for src,
    * can still drop src; once src is collected, the source passed on is null.
    */
   private final WeakReference<Object> mSrc;

   public LoggerJournalLogImpl(JournalLog log, Object src)
   {
      mLog = log;
      mSrc = new WeakReference<Object>(src);
   }

   @Override
   public void d(String tag, String msg)
   {
      mLog.d(mSrc.get(), tag, msg);
   }

   @Override
   public void e(String tag, Throwable tr)
   {
      mLog.e(mSrc.get(), tag, tr);
   }

   @Override
   public void d(String msg)
   {
      mLog.d(mSrc.get(), null, msg);
   }

   @Override
   public void e(Throwable tr)
   {
      mLog.e(mSrc.get(), null, tr);
   }

}
