/*
 * Checks in the background whether the market lists a newer version code for a package than the
 * installed one. checkVersion starts a low-priority thread that reads the installed versionCode,
 * searches the market using the default locale, and compares the result. mLastChecked changes only
 * after a successful lookup, so a failed lookup lets the next call try again at once.
 */
package de.brilaro.lib.api.market;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import de.brilaro.lib.api.market.model.Application;
import de.brilaro.lib.utils.Log;

import java.util.List;
import java.util.Locale;

public class VersionMarketChecker {
	/**
	 * 60 minutes times 12 is 12 hours, or 43,200,000 ms.
	 */
	public static final long	CHECK_INTERVAL	= DateUtils.MINUTE_IN_MILLIS * 60 * 12;
	
	private long				mLastChecked	= 0;
	private boolean				mNeedsUpdate	= false;

	public VersionMarketChecker() {
	
	}

	public void checkVersion(final String marketURL, final Context context, final String packageName) {

		// mLastChecked starts at 0, so the first call passes this test.
		if (System.currentTimeMillis() - mLastChecked < CHECK_INTERVAL) {
			// let it be
			Log.d(this.getClass(), "should check version but is unneeded");
		} else {
			// run a background thread to check if we need an update
			Thread t = new Thread("VersionMarketChecker") {

				@Override
				public void run() {
					Locale locale = Locale.getDefault();
					String lang = locale.getLanguage();
					String country = locale.getCountry();

					boolean needUpdate = false;
					try {
						
						PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
						int currentVersionCode = pi.versionCode;
						Market m = new Market(marketURL, Market.STORE_ANDROID, lang, country);
						List<Application> apps = m.search(packageName);
						// An empty result counts as a failure and goes to the catch below.
						if ( apps.size() == 0 ) {
							throw new RuntimeException("market API returned zero results for package="+packageName);
						}

						Application app = apps.get(0);

						// Only the first result is used, and only if its package name matches
						// exactly. For example, market code 12 against installed code 11 sets
						// needUpdate.
						if ( app.getPackageName().equals(packageName) ) {
							if (app.getVersionCode() > currentVersionCode) {
								needUpdate = true;
							}
						} else {
							throw new RuntimeException("unequal packages found");
						}

						mLastChecked = System.currentTimeMillis();
					} catch (Exception e) {
						Log.e(this.getClass(), e, "can't get market info");
					}

					// The flag is written from the worker thread, and it is false after any
					// failure.
					mNeedsUpdate = needUpdate;
					
					if ( mNeedsUpdate ) {
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable(){
							@Override
							public void run() {
							}
						});
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
}
