/*
 * Builds a session id once, using UtilHash.getMD5 over the current date text plus a random number,
 * and then returns it unchanged.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.io.UtilHash;

import java.util.Date;

public class RandomSessionProvider implements JournalLogSessionProvider
{
   private final String mSession;

   public RandomSessionProvider()
   {
      String part1 = String.valueOf(new Date());
      String part2 = "" + Math.random();
      mSession = UtilHash.getMD5((part1 + part2).getBytes());
   }

   public String getSession()
   {
      return mSession;
   }
}
