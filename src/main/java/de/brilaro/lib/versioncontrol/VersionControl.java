package de.brilaro.lib.versioncontrol;

import android.content.Intent;
import android.net.Uri;

import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.ProgressStatus;
import de.brilaro.lib.utils.network.SimpleHTTPClient;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 
 * The {@link VersionControl} class is able to update an android application if
 * a new version is available on a specific server. In order to use the
 * {@link VersionControl} a webservice on the server is required.
 * 
 * <p>
 * 
 * For updating the {@link VersionControl} downloads an (android) update package
 * from a given server and launches an implicit intent with the action
 * "android.intent.action.VIEW".<br>
 * The class calls a webservice to figure the URL of the new package. The
 * resource URL of the webservice needs to provide a json like this:
 * 
 * <pre>
 * {
 * 	"package":"de.brilaro.photiety_IV",
 * 	"url":"&lt;location of the apk&gt;",
 * 	"date":"2012.06.27 14:45:10",
 * 	"java_dateformat":"yyyy.MM.dd HH:mm:ss",
 * 	"error_code":0,
 * 	"error_text":""
 * 	}<br>
 * </pre>
 * 
 * "package" contains the name of the android package.<br>
 * "url" contains the location of the new package file (apk).<br>
 * "date" contains the date of the new package. This date should be formatted as
 * in "java_dateformat", where the value of "java_dateformat" is a valid format
 * (see {@link SimpleDateFormat}).<br>
 * "error_code" and "error_text" contains the information about an error that
 * happens within the webservice.<br>
 * 
 * <pre>
 * error_code:= integer, if there is no error the error code is zero.
 * error_text:= String, contains the readable description about the cause of an error.
 * package:= String, contains the package name of the android application.
 * url:= String, contains the location of an apk, in order to update the current one.
 * date:= String, contains the last modified date of the file.
 * java_dateformat:= String, contains the java date format using on date parsing. 
 * </pre>
 */
public class VersionControl {
	/**
	 * Mode moves from NOT_STARTED to CHECKING_FOR_UPDATE, then to either UPDATE_IS_AVAILABLE or
	 * FINISHED; a download also ends in FINISHED.
	 */
	public static final int MODE_NOT_STARTED = 0;
	public static final int MODE_CHECKING_FOR_UPDATE = 1;
	public static final int MODE_UPDATE_IS_AVAILABLE = 2;
	public static final int MODE_DOWNLOADING = 3;
	public static final int MODE_CANCELING_DOWNLOAD = 4;
	//the process is ended, the update has been finished, been aborted, or an error happened
	public static final int MODE_FINISHED = 5;
	private WDYApplication<?> mApplication;
	private SimpleHTTPClient mHttpClient;
	private ExecutorService mServiceLiLo;
	private NewUpdateInfo mNewUpdateInfo;
	/**
	 * Written both by the caller thread and by the pool's worker thread.
	 */
	private int mMode = MODE_NOT_STARTED;

	private static final boolean DEBUG = true;

	public VersionControl(WDYApplication<?> app) {
		this.mApplication = app;
		// A single worker, so the update check and the download run one after another in
		// submission order.
		this.mServiceLiLo = Executors
				.newFixedThreadPool(1, new ThreadFactoryCustomPri(
						"versioncontrol_updater_pool"));
		this.mHttpClient = new SimpleHTTPClient(app);
	}

	/**
	 * @return the information of a new update otherwise null
	 */
	public NewUpdateInfo getInfoOfNewUpdate() {
		return mNewUpdateInfo;
	}

	/**
	 * Only the mode is reset; any earlier update info stays available to update().
	 */
	public void restart() {
		this.mMode = MODE_NOT_STARTED;
	}

	/**
	 * Call this method if you don't want to use the {@link VersionControl} anymore.
	 */
	public void destroy() {
		if (mServiceLiLo != null) {
			// Any pending check or download is interrupted. After this, checkForUpdate and update
			// fail on the null executor.
			mServiceLiLo.shutdownNow();
			mServiceLiLo = null;
		}
	}

	/**
	 * @return true, if the VersionControl has finished his process, otherwise false
	 */
	public boolean isFinished() {
		return mMode == MODE_FINISHED;
	}

	/**
	 * @return the current state of the process
	 * @see MODE_NOT_STARTED
	 * @see MODE_CHECKING_FOR_UPDATE
	 * @see MODE_UPDATE_IS_AVAILABLE
	 * @see MODE_DOWNLOADING
	 * @see MODE_CANCELING_DOWNLOAD
	 * @see MODE_FINISHED
	 */
	public int getMode() {
		return mMode;
	}

	/**
	 * Checks asynchronously whether there is an update available. If the call
	 * succeeds or not will be notified via the {@link CheckForUpdateListener}
	 * 
	 * @param url
	 * @param buildDate
	 * @param buildDateFormat
	 * @param listener
	 */
	public void checkForUpdate(final String url,
			final String buildDate, final String buildDateFormat,
			final CheckForUpdateListener listener) {
		
		// Every outcome, success or failure, is reported through the listener.
		if (listener == null) {
			throw new NullPointerException("OnUpdateListener can't be null");
		}
		final String packageName = mApplication.getApplicationPackageName();
		final String _buildDate = buildDate;
		final String _buildDateFormat = buildDateFormat;

		// Set on the caller thread before queuing, so getMode reports the check at once.
		mMode = MODE_CHECKING_FOR_UPDATE;

		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					URL surl = new URL(url);
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("package", packageName);
					mHttpClient.postForm(surl, null, params,
							new SimpleHTTPClient.HTTPCallback() {

								public void onResultReceived(
										InputStream result) throws Exception {
									BufferedReader r = new BufferedReader(
											new InputStreamReader(result));
									StringBuilder total = new StringBuilder();
									String line;
									// readLine drops line terminators, so lines are joined without
									// separators; this is harmless for JSON.
									while ((line = r.readLine()) != null) {
										total.append(line);
									}

									try {
										if (DEBUG) {
											Log.d(getClass(), "=============> response from version control server");
											Log.d(getClass(), total.toString());
											Log.d(getClass(), "=============> package: " + packageName);
										}
										JSONObject json = new JSONObject(
												total.toString());

										// optInt returns 0 for a missing key, so a response
										// without error_code counts as success.
										int errorCode = json
												.optInt("error_code");
										// checks for an error from the webservice
										if (errorCode != 0) {
											String errorText = json.optString("error_text");
											listener.onError(new RuntimeException(
													"The error code is "
															+ errorCode
															+ ". Reason: "
															+ errorText));
											return;
										}
										String lastDate = json
												.optString("date");
										// This shadows the url parameter; it is the package
										// location, not the service location.
										String url = json.optString("url");
										String dateFormat = json
												.optString("java_dateformat");

										SimpleDateFormat formCurrent = new SimpleDateFormat(
												_buildDateFormat);
										SimpleDateFormat formNew = new SimpleDateFormat(
												dateFormat);

										Date dateCurrent;
										Date dateNew;
										try {
											dateCurrent = formCurrent
													.parse(_buildDate);
											dateNew = formNew
													.parse(lastDate);
										} catch (ParseException e) {
											e.printStackTrace();
											listener.onError(e);
											return;
										}

										// Only a strictly newer date counts; equal dates report no
										// update.
										if (dateNew.after(dateCurrent)) {
											// Default-pattern formatting, so these strings are for
											// display only.
											SimpleDateFormat formOut = new SimpleDateFormat();

											mNewUpdateInfo = new NewUpdateInfo();
											mNewUpdateInfo.mDateCurrent = formOut
													.format(dateCurrent);
											mNewUpdateInfo.mDateNew = formOut
													.format(dateNew);
											mNewUpdateInfo.mUrl = url;

											// The mode is set before the listener runs, so the
											// listener already sees the update as available.
											mMode = MODE_UPDATE_IS_AVAILABLE;

											listener.onNewUpdate(true);
										} else {
											Log.t(getClass(),
													"No Update has been found");
											listener.onNewUpdate(false);
											mMode = MODE_FINISHED;
										}
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}

								public void onResponseCode(int code) {
								}

								public void onRedirect(String target) {
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(e);
				} catch (Throwable t) {
					t.printStackTrace();
					listener.onError(new RuntimeException(
							"a real bad error happend", t));
				} finally {
					// Errors and the no-update path end as FINISHED, but an update that was found
					// keeps its state until a download ends.
					if (mMode != MODE_UPDATE_IS_AVAILABLE) {
						mMode = MODE_FINISHED;
					}
				}
			}
		};
		mServiceLiLo.execute(run);
	}

	public void update(final UpdateListener listener) {
		// Requires an earlier check that found a newer version.
		if (mNewUpdateInfo == null) {
			throw new IllegalStateException(
					"There is no information for an Update available.");
		}
		downloadFile(listener, mNewUpdateInfo.mUrl);
	}

	/**
	 * Cancels the current Download
	 */
	public void cancelDownload() {
		mMode = MODE_CANCELING_DOWNLOAD;
		mMode = MODE_FINISHED;
	}

	private void downloadFile(final UpdateListener listener, String surl) {
		try {
			final URL url = new URL(surl);

			File f = mApplication.getExternalDirectoryCache();
			// A fixed file name, so each download overwrites the previous file.
			final String filename = f.getAbsolutePath()
					+ "/autoupdater_download.apk";

			SimpleHTTPClient.DownloadProcessCallback<Object> dpc = new SimpleHTTPClient.DownloadProcessCallback<Object>() {

				@Override
				public void onFinished() {

					listener.onInstall();
					// onInstall comes before the installer is launched, and onFinished comes after
					// it.
					install(filename, this);
					listener.onFinished();
					mMode = MODE_FINISHED;
				}

				@Override
				public void onProgress(
						ProgressStatus<Object> status) {
					// Progress is a fraction between 0 and 1, e.g. 512 / 2048 = 0.25. A max of 0
					// gives NaN or Infinity.
					listener.onProgress((float) status.getCurrent()
							/ (float) status.getMax());
				}

				@Override
				public void onFailed(Exception e) {
					listener.onError(e);
					mMode = MODE_FINISHED;
				}

				@Override
				public void onAborted() {
					listener.onAborted();
					mMode = MODE_FINISHED;
				}
			};

			update(url, filename, dpc);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.onError(e);
		}
	}

	private void install(String filename,
			SimpleHTTPClient.DownloadProcessCallback<Object> dpc) {
		ProgressStatus<Object> progress = new ProgressStatus<Object>();
		// The same status object reports 0 of 100 before launching the installer and 100 after.
		progress.update(0, 100, 0);
		progress.setTaskMessage("Installing ...");
		dpc.onProgress(progress);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filename)),
				"application/vnd.android.package-archive");

		mApplication.startActivity(intent);

		// This only means the installer intent was dispatched, not that the installation is done.
		progress.update(0, 100, 100);
		dpc.onProgress(progress);
	}

	private void update(final URL url, final String filename,
			final SimpleHTTPClient.DownloadProcessCallback<Object> dpc) {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// false from downloadFile is reported as aborted, true as finished, and an
					// exception as failed.
					if (!mHttpClient.downloadFile(url, filename, dpc)) {
						dpc.onAborted();
					} else {
						dpc.onFinished();
					}
				} catch (Exception e) {
					e.printStackTrace();
					dpc.onFailed(e);
				}

			}
		};
		// Queued behind any check still running on the same single worker.
		mServiceLiLo.execute(run);
	}

	public interface OnNewVersionListener {
		/**
		 * Called if there is a new version available.
		 * 
		 * @param versionString
		 */
		public void onNewVersion(String versionString);

		/**
		 * Called if an error appeared
		 * 
		 * @param e
		 *            The Exception
		 */
		public void onFailed(Exception e);
	}

	public interface UpdateListener {
		public void onProgress(float progress);

		/**
		 * Called when the download of the file was finished.
		 */
		public void onFinished();

		/**
		 * Called if the download has to be abort.
		 */
		public void onAborted();

		/**
		 * Called before the downloaded file is installed
		 */
		public void onInstall();

		public void onError(Exception e);
	}

	public interface CheckForUpdateListener {
		public void onNewUpdate(boolean newUpdateAvailable);

		public void onError(Exception e);
	}

	/**
	 * Filled only when a newer version was found.
	 */
	public class NewUpdateInfo {
		public String mDateCurrent;
		public String mDateNew;
		public String mUrl;
	}
}
