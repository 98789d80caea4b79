/*
 * Supplies the inherited test engine with its list of tests, here one TestVFS, and passes the
 * Android context up.
 */
package de.brilaro.lib.test;

import android.content.Context;

import de.brilaro.lib.io.vfs.TestVFS;

/**
 * Unit Test Engine for WDY Lib
 */
public class TestManagerWDYLib extends AbsTestManager
{
   public TestManagerWDYLib(Context android) {
      super(android);
   }

   protected SimpleUnitTest[] getTests() {
      // Each call builds a fresh array and TestVFS instance.
      return new SimpleUnitTest[]{
         new TestVFS()
      };
   }
}
