/*
 * Checks a serial key against a remote licence service on a one-thread background pool and keeps
 * the outcome in two flags. checkSerialKey clears the checked flag and queues a task. The task
 * posts a form holding the serial, fixed credentials, a device id and a profile built from
 * email-shaped account names. It parses the JSON reply and reports the result through
 * CheckSerialKeyListener. isLicenseValid and isLicenseChecked read the flags that the task writes,
 * and destroy stops the pool, after which checkSerialKey must not be called.
 */
package de.brilaro.lib.licensing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.utils.network.SimpleHTTPClient;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LicensingControl {

	/**
	 * error_code value that means the server rejected the serial; it is reported as
	 * onResult(false) rather than as an error.
	 */
	private static final int ERROR_CODE_SERIAL_NOT_VALID = 5;

	private static final String USER = "android";
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	private WDYApplication<?> mApplication;
	private SimpleHTTPClient mHttpClient;
	/**
	 * Becomes true only when the server echoes the matching serial; it is reset to false at the
	 * start of each reply and on every caught failure.
	 */
	private boolean mIsLicenseValid = false;
	/**
	 * Set to true in finally blocks when an attempt ends, whatever its outcome, and cleared when a
	 * new check is queued.
	 */
	private boolean mIsLicenseChecked = false;
	private final String mSerialKey;
	private ExecutorService mServiceLiLo;
	private final String mDeviceId;

	public LicensingControl(WDYApplication<?> app, String serialKey) {
		mApplication = app;
		mHttpClient = new SimpleHTTPClient(app);

		mSerialKey = serialKey;

		// A single thread, so queued checks run one at a time in submission order.
		mServiceLiLo = Executors.newFixedThreadPool(1, new ThreadFactoryCustomPri("versioncontrol_updater_pool"));

		mDeviceId = createUniqueDeviceId(app);
	}

	/**
	 * Joins ANDROID_ID, manufacturer and model with underscores; a null ANDROID_ID gives
	 * "NOID_<manufacturer>_<model>".
	 */
	private String createUniqueDeviceId(WDYApplication<?> app) {
		String telId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (telId == null) {
			telId = "NOID";
		}
		return telId + "_" + Build.MANUFACTURER + "_" + Build.MODEL;
	}

	public void destroy() {
		if (mServiceLiLo != null) {
			mServiceLiLo.shutdownNow();
			mServiceLiLo = null;
		}
	}

	public boolean isLicenseValid() {
		return mIsLicenseValid;
	}

	private String getProfile() {
		String profile = null;

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(mApplication).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {

				if (profile == null)
					profile = account.name;
				else
					profile = profile + "_" + account.name;
			}
		}

		if (profile == null)
			profile = "NO_PROFILE_INFO";

		return profile;
	}

	public void setLicenseUnchecked() {
		mIsLicenseChecked = false;
	}

	public boolean isLicenseChecked() {
		return mIsLicenseChecked;
	}

	public void checkSerialKey(final CheckSerialKeyListener listener) {
		// Cleared before queuing, so isLicenseChecked reads false while this request waits or
		// runs.
		this.mIsLicenseChecked = false;

		Runnable run = new Runnable() {

			@Override
			public void run() {
				URL url;
				try {
					// A system property under SETTING_URL_CHECK_SERIAL overrides the built-in URL.
					url = new URL(System.getProperty(SETTING_URL_CHECK_SERIAL, URL_CHECK_SERIAL));

					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("serial", mSerialKey);
					params.put("user", USER);
					params.put("password", PASSWORD);
					params.put("device", mDeviceId);
					params.put("profile", getProfile());

					mHttpClient.postForm(url, null, params, new SimpleHTTPClient.HTTPCallback() {

						@Override
						public void onResultReceived(InputStream result) throws Exception {

							// Reset before parsing, so any path other than a matching echo leaves
							// the licence invalid.
							mIsLicenseValid = false;

							BufferedReader r = new BufferedReader(new InputStreamReader(result));
							StringBuilder total = new StringBuilder();
							String line;
							while ((line = r.readLine()) != null) {
								total.append(line);
							}

							try {
								JSONObject json = new JSONObject(total.toString());

								// optInt yields 0 when error_code is absent, so such a reply takes
								// the success branch and is then judged by the echoed serial.
								int errorCode = json.optInt("error_code");

								switch (errorCode) {
								case ERROR_CODE_SERIAL_NOT_VALID:
									listener.onResult(false);
									return;

								case 0:
									String serialBack = json.optString("serial");

									// optString returns "" for a missing key, so in practice the
									// length test is what rejects an absent serial.
									if ((serialBack == null) || (serialBack.length() < 4)) {
										listener.onResult(false);
										return;
									}

									// the server echoes the serial Base64-encoded with a fixed prefix
									String serialBack1 = new String(Base64.decode(serialBack, Base64.DEFAULT));

									// Valid only when the decoded text is the fixed prefix
									// followed by exactly this serial.
									if (serialBack1.equals("examplevendor" + mSerialKey)) {
										mIsLicenseValid = true;
										listener.onResult(true);
										return;

									} else {
										listener.onResult(false);
										return;
									}

								// Any other code is passed to onError with the code and the
								// server's error_text.
								default:
									String errorText = json.optString("error_text");
									listener.onError(new RuntimeException("The error code is " + errorCode + ". Reason: "
											+ errorText));
									return;
								}

							} catch (JSONException e) {
								// A reply that is not JSON is rethrown unchecked out of the
								// callback instead of being reported here.
								throw new RuntimeException(e);

							} finally {
								mIsLicenseChecked = true;
							}
						}

						@Override
						public void onResponseCode(int httpCode) {
						}

						@Override
						public void onRedirect(String targetUrl) {
						}
					});

				} catch (MalformedURLException e) {
					e.printStackTrace();
					listener.onError(e);
					mIsLicenseValid = false;
					return;
				} catch (IOException e) {
					e.printStackTrace();
					listener.onError(e);
					mIsLicenseValid = false;
					return;
				} catch (Throwable t) {
					// Catch-all failures reach the listener as a plain Exception carrying only the
					// message.
					t.printStackTrace();
					listener.onError(new Exception(t.getMessage()));
					mIsLicenseValid = false;
					return;

				} finally {
					// Also runs when postForm throws before any reply, so an attempt that fails
					// still ends with the checked flag set.
					mIsLicenseChecked = true;
				}
			}
		};

		// destroy nulls the pool, so calling this after destroy fails here.
		mServiceLiLo.execute(run);
	}

	private static final String URL_CHECK_SERIAL = "http://licensing.example/mobile/check_serial.php";

	/**
	 * Setting (system property) that points the check at another licence server.
	 */
	public static final String SETTING_URL_CHECK_SERIAL = "de.brilaro.lib.licensing.url";

	/**
	 * onResult reports false for rejections, bad echoes and short serials; onError covers URL, I/O
	 * and other caught failures and unknown server codes.
	 */
	public interface CheckSerialKeyListener {
		public void onResult(boolean isValid);

		public void onError(Exception e);
	}
}
