/*
 * Runs unit tests against a PersistenceConnection that beforeTest opens from the suite's Android
 * context and afterTest closes. The tests that store data first call dropAll, so entries from
 * earlier tests don't change their counts, and then create the partitions they use. They cover
 * repeated close and reopen, a ring-buffer quota that purges old entries when full, serializable
 * and bitmap round trips including a 1067-character key, partition create and delete, and
 * concurrent access from five threads. Worker threads put any Throwable into a one-slot array,
 * which the main thread rethrows after join so the failure reaches the test.
 */
package de.brilaro.lib.io.nfs;

import android.graphics.Bitmap;

import de.brilaro.lib.io.nfs.impl.IOBitmapRead;
import de.brilaro.lib.io.nfs.impl.IOBitmapWrite;
import de.brilaro.lib.io.nfs.impl.IOSerializedWrite;
import de.brilaro.lib.io.nfs.impl.QuotaFactory;
import de.brilaro.lib.test.SimpleUnitTest;
import de.brilaro.lib.test.Test;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

public class TestNFS extends SimpleUnitTest
{
   
   /**
    * Eleven copies of a 97-character segment, 1067 characters in all, used as a key to check that
    * very long keys can be written.
    */
   private static final String ANNOYING_LONG = "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub "
           + "a really extraordinary ultra kilo mega giga terra peta exa zetta yotta infinite lorem ipsum blub ";
   /**
    * Set by beforeTest and nulled by afterTest; the worker threads of the concurrent tests share
    * this one instance.
    */
   PersistenceConnection conn;
   
   @Override
   public void beforeTest() throws Throwable
   {
      conn = PersistenceManager.getConnection(getTestSuite().getAndroidContext(), null);
      
   }
   
   @Override
   public void afterTest() throws Throwable
   {
      // The null check lets afterTest run twice in a row, or after a failed beforeTest; nulling it
      // keeps a closed connection from being used again.
      if (conn != null)
      {
         conn.close();
      }
      conn = null;
   }
   
   /**
    * A test to check the initialization behavior
    * 
    * @throws Throwable
    */
   @Test
   public void test_initBehavior() throws Throwable
   {
      // Three close-then-reopen cycles; the test passes if none of them throws, and it ends with
      // conn open again.
      afterTest();beforeTest();
      afterTest();beforeTest();
      afterTest();beforeTest();
   }
   
   @Test
   public void test_quota() throws IOException
   {
      // Dropping everything first makes the partition's used byte count start at 0, as asserted
      // below.
      conn.dropAll();
      // create a partition
      QuotaFactory quotas = QuotaFactory.getInstance();
      // 1 << 20 is 1048576 bytes, enough for 15 entries of this bitmap but not for 16.
      Quota q = quotas.createRingBuffer(1 << 20, QuotaFactory.RingBufferRule.PURGE_OLDEST);

      PartitionOptions options = new PartitionOptions();
      options.quota = q;
      conn.partitionCreate("test_quota", options);
      
      
      // now put in our bitmap

      
      SynchronousPersistenceView<Bitmap> bstore = PersistenceManager.getBitmapConnection(conn);
      // A 128x128 ARGB_8888 bitmap holds 128*128*4 = 65536 pixel bytes, and IOBitmapWrite adds a
      // 12-byte header to each entry.
      Bitmap testBmp = createTestBitmap(128, 128, Bitmap.Config.ARGB_8888);
      int m = 15;
      long bytes = conn.getUsedBytes("test_quota");
      assertEqual(0L, bytes);
      for (int i = 0; i < m; i++)
      {
         KString hc = new KString("testbla_" + i);
         bstore.write("test_quota", hc, testBmp);
         bytes = conn.getUsedBytes("test_quota", hc);
         
      }
      
      bytes = conn.getUsedBytes("test_quota");
      // 15 entries of 65536 + 12 bytes give 983220 bytes, which is under the 1048576-byte quota,
      // so nothing may have been purged yet.
      assertEqual((128*128*4)*m+ 12*m , bytes); // pixel data plus header per entry
      
      
      Iterator<Key> it = conn.listEntries("test_quota");
      int count = 0;
      while(it.hasNext())
      {
         Key key = it.next();
         
        
         count++;
      }
      assertEqual(15, count);
      out("everything fits");

      // A sixteenth entry would raise the total to 1048768, over the quota, so PURGE_OLDEST has to
      // remove an entry to make room.
      bstore.write("test_quota", new KString("testbla_16"),testBmp);

      bytes = conn.getUsedBytes("test_quota");
      
      it = conn.listEntries("test_quota");
      count = 0;
      while(it.hasNext())
      {
         Key hc = it.next();
         out("got hc "+new String(hc.getData()));
         count++;
      }
      
      // The count stays at 15 because one old entry was purged to make room for the new one.
      assertEqual(15, count);
   }
   
   @Test
   public void test_serializable() throws IOException
   {
      conn.dropAll();
      conn.partitionCreate("test",null);
      final BlubSerializable serial = new BlubSerializable();
      serial.a = 5;
      serial.b = "alksdas";
      // onComplete checks the round trip with BlubSerializable.equals, which compares field values
      // and not identity.
      conn.write("test", new KString("hallo"), new IOSerializedWrite()
      {
         
         @Override
         public void onComplete(Object serializable, boolean failed)
         {
            assertFalse(failed);
            
            assertEqual(serial, serializable);
         }
         
         @Override
         public Serializable getObjectToWrite()
         {
            
            return serial;
         }
      });
      
      
   }
   
   
   /**
    * The ultimate NFS channel test. We create a bitmap, write it to the app's persistence under the key "bla",
    * read the bitmap again and compare both (pixel comparison takes a while :)).
    * Finally the bitmap is written under a very long key.
    * 
    * @throws IOException
    */
   @Test
   public void test_channel() throws IOException
   {
      final Bitmap testBmp = createTestBitmap(128, 128, Bitmap.Config.ARGB_8888);
      // The generated bitmap is checked with the same assertion the read-back bitmap must pass, so
      // a later mismatch points at storage and not at the generator.
      assertTestBitmap(128, 128, Bitmap.Config.ARGB_8888, testBmp);
      conn.dropAll();
      conn.partitionCreate("test",null);
      conn.write("test", new KString("bla"), new IOBitmapWrite()
      {
         
         @Override
         public void onComplete(Bitmap bmp, boolean failed)
         {
            assertFalse(failed);
         }
         
         @Override
         public Bitmap getBitmapToWrite()
         {
            return testBmp;
         }
      });
      
      // No setBitmapToReuse call is made, so IOBitmapRead creates a new bitmap from the width,
      // height and config stored in the header.
      conn.read("test", new KString("bla"), new IOBitmapRead()
      {
         
         @Override
         public void onComplete(Bitmap bmp, boolean failed)
         {
            assertTestBitmap(128, 128, Bitmap.Config.ARGB_8888, bmp);
         }
      });
      
      // write very long
      
      conn.write("test", new KString(TestNFS.ANNOYING_LONG), new IOBitmapWrite()
      {
         
         @Override
         public void onComplete(Bitmap bmp, boolean failed)
         {
            assertFalse(failed);
         }
         
         @Override
         public Bitmap getBitmapToWrite()
         {
            return testBmp;
         }
      });
      
   }
   
   @Test
   public void test_parts() throws IOException
   {
      conn.dropAll();
      PartitionOptions options = new PartitionOptions();
      conn.partitionCreate("test", options);
      // Creation must make the partition visible to partitionExists at once, and deletion must
      // remove it again.
      assertTrue(conn.partitionExists("test"));
      conn.partitionDelete("test");
      assertFalse(conn.partitionExists("test"));
      
   }
   
   @Test
   public void test_multithreads() throws IOException, InterruptedException
   {
      conn.dropAll();
      PartitionOptions options = new PartitionOptions();
      conn.partitionCreate("m.threadtest", options);
      
      // The located view is bound to "m.threadtest", so its read and write calls take only a key.
      final SynchronousLocatedPersistenceView<Object> store = PersistenceManager.getSerializableLocatedConnection(conn, "m.threadtest");
      // One slot shared by every worker; a later failure overwrites an earlier one, and join makes
      // the value visible to the main thread.
      final Throwable[] failure = new Throwable[1];
      
      Thread[] threads = new Thread[5];
      
      for (int i = 0; i < threads.length; i++)
      {
         final int threadId = i;
         // Each thread has its own name, "threadno.0" to "threadno.4", and saveData builds its
         // keys from that name, so no two threads write the same key.
         threads[i] = new Thread("threadno." + i)
         {
            public void run()
            {
               try {
                  // starting to create elements and read them
                  for (int ugly = 0; ugly < threadId + 1; ugly++) {
                     out("ugly loop # " + ugly);
                     // Thread i runs i + 1 rounds, so thread 0 runs one round and thread 4 runs
                     // five. Even rounds read before writing and odd rounds write before reading.
                     if (ugly % 2 == 0) {
                        listEntries();
                        readData();
                        saveData();
                        readEmptySlot();
                        saveMultipleDataSameKey();
                     } else {
                        saveMultipleDataSameKey();
                        readEmptySlot();
                        saveData();
                        readData();
                        listEntries();
                     }
                     // wait to reverse the order of writing/reading or reading/writing
                     sleep((5 - threadId) * 10);
                  }
               }
               catch (Throwable e)
               {
                  // Records the failure, assertion errors included, for the main thread to rethrow
                  // after join, and wraps it so it can leave run().
                  failure[0] = e;
                  throw new RuntimeException(e);
               }
            }
            
            private void readData() throws IOException
            {
               for (int i = 0; i < 5; i++)
               {
                  out("starting to read:" + getName() + i);
                  // In a thread's first round the reads come before its own writes, so these keys
                  // may not exist yet.
                  store.read(new KString(getName() + "_" + i),null);
                  
               }
            }
            
            private void saveData() throws IOException
            {
               for (int i = 0; i < 5; i++)
               {
                  out("starting to write:" + getName() + i);
                  // Writes five keys per thread, for example "threadno.2_0" through
                  // "threadno.2_4".
                  store.write(new KString(getName() + "_" + i), "test");
               }
            }
            
            /**
             * Try to read values on an empty slot
             * 
             * @throws IOException
             */
            private void readEmptySlot() throws IOException
            {
               out("starting to read empty unique key:" + getName());
               // "uniqueKey" is never written anywhere in this test, so every read of it must
               // return null.
               Object obj = store.read(new KString("uniqueKey"),null);
               assertTrue(obj == null);
            }
            
            /**
             * try to save multiple data with same key
             * 
             * @throws IOException
             */
            private void saveMultipleDataSameKey() throws IOException
            {
               out("starting to write:" + getName());
               // Every thread writes the same key "key", which adds only one entry to the
               // partition in total.
               store.write(new KString("key"), "test");
            }
            
            /**
             * Debug function to see which id was assigned.
             * 
             * @throws IOException
             */
            private void listEntries() throws IOException
            {
               Iterator<Key> keys = store.getConnection().listEntries(store.getPartition());
               while (keys.hasNext())
               {
                  Key k = keys.next();
                  out(threadId + "->found key: " + new String(k.getData()));
               }
               
            }
            
         };
         
      }
      
      // All threads are started before any is joined, so they run at the same time.
      for (int i = 0; i < threads.length; i++)
      {
         threads[i].start();
      }
      
      for (int i = 0; i < threads.length; i++)
      {
         threads[i].join();
      }
      
      if (failure[0] != null)
      {
         throw new RuntimeException(failure[0]);
      }
      Iterator<Key> keys = conn.listEntries("m.threadtest");
      
      int count = 0;
      while (keys.hasNext())
      {
         count++;
         keys.next();
      }
      // 5 threads × 5 keys of their own, plus the shared "key", gives 26 entries.
      assertEqual(count, 26);
   }

   @Test
   public void test_concurrentCreateDrop() throws IOException, InterruptedException
   {
      Thread[] threads = new Thread[5];
      final Throwable[] failure = new Throwable[1];

      // Five threads race to drop everything and create the same partition on the shared
      // connection.
      for (int i = 0; i < threads.length; i++)
      {
         threads[i] = new Thread("threadno." + i)
         {
            public void run()
            {
               try {

                  conn.dropAll();
                  PartitionOptions options = new PartitionOptions();
                  try
                  {
                     // An IOException from partitionCreate is only printed, so it doesn't fail the
                     // test.
                     conn.partitionCreate("m.threadtest", options);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                  }
               }
               catch (Exception e)
               {
                  // Any other exception, including one from dropAll, is recorded here and rethrown
                  // by the main thread after join.
                  e.printStackTrace();
                  failure[0] = e;
                  throw new RuntimeException();
               }

            }
         };
      }

      for (int i = 0; i < threads.length; i++)
      {
         threads[i].start();
      }

      for (int i = 0; i < threads.length; i++)
      {
         threads[i].join();
      }
      if (failure[0] != null)
      {
         throw new RuntimeException(failure[0]);
      }
   }

   /**
    * Fixture whose equals and hashCode compare a and b by value, so an object that went through
    * serialization compares equal to the one written.
    */
   private static class BlubSerializable implements Serializable
   {
      public int a;
      public String b;

      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + a;
         result = prime * result + ((b == null) ? 0 : b.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         BlubSerializable other = (BlubSerializable) obj;
         if (a != other.a)
            return false;
         // A null b matches only another null b; otherwise the strings are compared with equals.
         if (b == null)
         {
            if (other.b != null)
               return false;
         } else if (!b.equals(other.b))
            return false;
         return true;
      }
   }
   
}
