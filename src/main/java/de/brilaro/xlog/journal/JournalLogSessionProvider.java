package de.brilaro.xlog.journal;

/**
 * Supplies the session id that JournalLog reads once at construction.
 */
public interface JournalLogSessionProvider
{
   /**
    * Returns the session identifier
    */
   String getSession();
}
