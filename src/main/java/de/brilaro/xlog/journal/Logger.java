package de.brilaro.xlog.journal;

/**
 * Logging facade that writes into the journal. Obtain instances via LogFactory#getLogger, passing the source as
 * parameter.
 * 
 */
public interface Logger
{

   /**
    * Tagless variants pass a null tag through to the journal.
    */
   public abstract void d(String tag, String msg);

   public abstract void e(String tag, Throwable tr);

   public abstract void d(String msg);

   public abstract void e(Throwable tr);

}
