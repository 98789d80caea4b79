/*
 * Collects facts about the running application into a journal info entry: a caller-supplied
 * version name, package data, signature owner, device id, display size and the test flags.
 */
package de.wordiety.android.xlog.journal.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.pm.PackageInfo;

import de.brilaro.android.core.info.InfoApplication;

/**
 * The running application: its version, package, signature and display.
 */
public class LogEntryInfoApplication extends LogEntryInfo {

	public LogEntryInfoApplication(String session, int priority, String versionName, InfoApplication info) {
		// No source class or object and an empty method name are passed on. The values map is
		// built first, statically, as a super argument.
		super(session, null, null, "", priority, info, values(versionName, info));
	}

	private static Map<String, String> values(String versionName, InfoApplication info) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// versionName comes from the caller, not from info. A null value is still put, and
		// LogEntryInfo writes it as the text null.
		values.put("versionName", versionName);
		PackageInfo pi = info.getPackageInfo();
		// Without PackageInfo, packageName and versionCode are omitted, while every key put after
		// this block is always present.
		if (pi != null) {
			values.put("packageName", pi.packageName);
			values.put("versionCode", String.valueOf(pi.versionCode));
		}
		values.put("signatureOwner", info.getSignatureOwner());
		values.put("androidID", info.getAndroidID());
		values.put("displaySize", info.getDisplaySize());
		values.put("runningInTestHarness", String.valueOf(info.isRunningInTestHarness()));
		values.put("userAMonkey", String.valueOf(info.isIsUserAMonkey()));
		return values;
	}
}
