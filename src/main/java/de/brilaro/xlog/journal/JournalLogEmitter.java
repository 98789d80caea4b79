/*
 * Uploads a JournalLog report to a configured URL as a multipart form field, on a background task.
 * send builds the report either into a temporary XML file or into a byte array, depending on the
 * settings, attaches it and posts it; the returned future belongs to the task submitted to GCD.
 * Any temporary file is held in a shared reference, so both failure paths and the response
 * callback can delete it.
 */
package de.brilaro.xlog.journal;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.HardReference;
import de.brilaro.core.net.HTTPClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public class JournalLogEmitter
{

   private JournalLogEmitterSettings mSenderSettings;

   public JournalLogEmitter(JournalLogEmitterSettings settings)
   {
      mSenderSettings = settings;
   }

   public ListenableFuture<Void> send(final JournalLog log)
   {
      // Set inside the task and read by both catch blocks and the response callback; it stays
      // empty in in-memory mode, so the deletes there do nothing.
      final HardReference<File> mTmpFile = new HardReference<File>();
      return GCD.submit("send", new Callable<Void>()
      {
         @Override
         public Void call() throws Exception
         {
            try
            {
               HTTPClient client = new HTTPClient();
               HTTPClient.MultiPartEntity multiPartEntity = new HTTPClient.MultiPartEntity();
               try
               {
                  if (mSenderSettings.prepareInFile)
                  {
                     File file = prepareFile(log);
                     if (file == null)
                        throw new RuntimeException("not able to get cache folder");

                     multiPartEntity.add(new HTTPClient.PartFile(mSenderSettings.inputFieldName, file, file.getName(), "text/xml"));
                     mTmpFile.set(file);
                  }
                  else
                  {
                     InputStream in = prepareRAM(log);
                     // For a ByteArrayInputStream, available() returns the full remaining byte
                     // count, so it serves as the part length; the file name is fixed to "na".
                     multiPartEntity.add(new HTTPClient.PartStream(mSenderSettings.inputFieldName, in, "na", "text/xml", in.available()));
                  }
               } catch (Throwable e)
               {
                  // rethrow
                  if (mTmpFile.get() != null)
                     mTmpFile.get().delete();
                  throw new RuntimeException(e);
               }
               // the temporary file is removed once the response arrives
               client.postMultipart(new URL(mSenderSettings.reportURL), multiPartEntity, null, new Function<InputStream, Void>()
               {
                  @Override
                  public Void apply(InputStream result)
                  {
                     // just remove the file here

                     if (mTmpFile.get() != null)
                        mTmpFile.get().delete();

                     return null;
                  }
               });
               return null;
            } catch (Throwable e)
            {
               if (mTmpFile.get() != null)
                  mTmpFile.get().delete();

               // Any failure, including a reportURL that the URL constructor rejects, deletes the
               // temporary file and ends the task with a RuntimeException.
               throw new RuntimeException(e);
            }
         }

      });
   }

   private InputStream prepareRAM(JournalLog log) throws IOException
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      log.report(bout);
      return new ByteArrayInputStream(bout.toByteArray());
   }

   private File prepareFile(JournalLog log) throws IOException
   {
      // Created in the default temporary directory; a missing file makes send fail with the cache
      // folder message. Closing the buffered stream also closes the FileOutputStream beneath it.
      File tmpFile = File.createTempFile("journallog", ".xml");
      if (tmpFile == null || !tmpFile.exists())
         return null;
      FileOutputStream fout = new FileOutputStream(tmpFile);
      BufferedOutputStream bout = new BufferedOutputStream(fout);
      log.report(bout);
      bout.flush();
      bout.close();

      return tmpFile;
   }

   public static class JournalLogEmitterSettings
   {
      public String reportURL;

      public String inputFieldName = "logReport";

      public boolean prepareInFile = true;
   }

}
