/*
 * Storage behind JournalLog: log appends an entry, and transfer writes the stored entries raw into
 * a report stream.
 */
package de.brilaro.xlog.journal;

import java.io.IOException;
import java.io.OutputStream;

public interface JournalStore
{
   public boolean isPersistent();

   public void log(JournalEntry entry) throws IOException;

   public void transfer(OutputStream out) throws IOException;

   public void close() throws IOException;
}
