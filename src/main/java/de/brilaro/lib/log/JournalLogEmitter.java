package de.brilaro.lib.log;

import android.content.Context;
import android.os.Environment;

import de.brilaro.lib.utils.ObjectPointer;
import de.brilaro.lib.utils.ProgressStatus;
import de.brilaro.lib.utils.network.SimpleHTTPClient;
import de.brilaro.lib.view.AsyncTaskCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/** takes a journal and a emitter configuration and reports the journal to one of
 * any kind of supported channels
 * 
 */
public class JournalLogEmitter {
	private Context mContext;
	private JournalLogEmitterSettings mSenderSettings;

	public static class JournalLogEmitterSettings {

		/**
		 * The URL the journal report is uploaded to
		 */
		public String reportURL;

		/**
		 * Configures if the temporary journal report shall be prepared in a file.
		 * Default is <code>true</code>, which means that a temporary file is
		 * created on the external storage to collect the data.<br/>
		 * If set to <code>false</code> the report is kept in memory instead.<br/>
		 */
		public boolean prepareInFile = true;
		
		/** By default we use a "logReport" as input field tag name...just change it otherwise */
		public String inputFieldName = "logReport";
	}

	public JournalLogEmitter(Context ctx, JournalLogEmitterSettings jles) {
		this.mContext = ctx;
		this.mSenderSettings = jles;
	}
	

	/** prepares the journal report (in a temporary file on the external storage or in memory) and transfers it to the destination
	 * specified by JournalLogEmitterSettings.reportURL as a form based multipart upload, whereas the <code>inputFieldName</code>
	 * specifies the name in the request.<br/><br/>
	 * During the transfers all exceptions are catched and notified to the callback...if any of them is thrown 
	 * it means that the complete upload has failed. <br/>
	 * 
	 * @param journal
	 * @param cb
	 */
	public void send(final JournalLog journal, final AsyncTaskCallback<Boolean> cb) {

		// Holds the temp file so that every failure path and the success callback can delete it.
		final ObjectPointer<File> mTmpFile = new ObjectPointer<File>();

		// The upload runs on its own thread; the callbacks are invoked from that thread, not from
		// the caller's.
		Thread sendThread = new Thread(){
			public void run() {
				try {

					// initialize the http client
					SimpleHTTPClient http = new SimpleHTTPClient(JournalLogEmitter.this.mContext);

					// setup the file pointer(s) - currently just one file with one param name
					SimpleHTTPClient.MultipartFile mpFile = new SimpleHTTPClient.MultipartFile();

					// call onStart
					cb.onStart();
					
					try{

						if(JournalLogEmitter.this.mSenderSettings.prepareInFile) {
							// get the temporary file description from the current journal
							File logData = prepareFile(journal);

							if(logData == null)
								throw new RuntimeException("not able to get cache folder");					
							mTmpFile.value = logData;

							mpFile.dataStream 	= new FileInputStream(logData);
							mpFile.filename 	= logData.getName();
							mpFile.inputName 	= JournalLogEmitter.this.mSenderSettings.inputFieldName;
							mpFile.mimeType 	= "text/xml";
							// The size is cast to int, so a report of 2 GiB or more would overflow
							// this value.
							mpFile.size			= (int)logData.length();
						} else {
							// get the data pointer from the current journal
							InputStream in = prepareRAM(journal);

							mpFile.dataStream 	= in;
							mpFile.filename 	= "na";
							mpFile.inputName 	= JournalLogEmitter.this.mSenderSettings.inputFieldName;
							mpFile.mimeType 	= "text/xml";
							// available() on a ByteArrayInputStream is the full remaining length,
							// which here is the whole report.
							mpFile.size			= in.available();
						}

					} catch (Throwable t){
						// A failure while preparing reports onFail once and returns early, so the
						// outer catch does not report it a second time.
						if(mTmpFile.value != null)
							mTmpFile.value.delete();
						cb.onFail(t);
						return;
					}

					URL url = new URL(JournalLogEmitter.this.mSenderSettings.reportURL);

					http.postMultipart2(url, 
							new HashMap<String, String>(),
							mpFile,
							// register for progress and result

							new SimpleHTTPClient.UploadProcessCallback<SimpleHTTPClient.MultipartFile>(){
						@Override
						public void onResultReceived(InputStream result) throws Exception {
							if(mTmpFile.value != null)
								mTmpFile.value.delete();
							cb.onResult(true);
						}

						@Override
						public void onProgress(ProgressStatus<SimpleHTTPClient.MultipartFile> status) {
							// This gives a fraction from 0 to 1, for example 512 of 2048 bytes is
							// 0.25; a max of 0 would give NaN or infinity.
							float p = (float)status.getCurrent() / (float)status.getMax();
							boolean continueWork = cb.onProgress(p);
							// If the callback returns false, the upload is asked to cancel.
							status.setCancelProgress(!continueWork);
						}

					});

				} catch (Throwable t){
					if(mTmpFile.value != null)
						mTmpFile.value.delete();
					cb.onFail(t);
				}
			}
		};

		sendThread.start();

	}
	
	/**
	 * Holds the whole report in memory twice for a moment, once in the output buffer and once in
	 * the copied array.
	 */
	private InputStream prepareRAM(JournalLog journal) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		journal.report(bos);
		ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());
		return in;
	}

	/**
	 * Returns null when external storage is missing, which the caller turns into a failure. The
	 * stream is not closed if report throws.
	 */
	private File prepareFile(JournalLog journal) throws IOException {
		File tmp = null;

		File f = Environment.getExternalStorageDirectory();

		if(f != null && f.exists()){
			// the current time in milliseconds keeps the file names apart
			tmp = new File(f,"journal" +"."+System.currentTimeMillis());

			FileOutputStream fos = new FileOutputStream(tmp);			
			BufferedOutputStream buf = new BufferedOutputStream(fos);

			journal.report(buf);
			buf.flush();
			buf.close();
		}
		return tmp;
	}

}
