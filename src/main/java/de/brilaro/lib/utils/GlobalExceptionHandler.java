/*
 * Installs itself as the process-wide default uncaught exception handler and, on the first crash,
 * turns the throwable plus device, runtime and package details into a tree of CrashModelCategory
 * nodes inside a CrashReport. It then starts HandleCrashActivity with that report and the
 * configuration, and kills the process. register must run before any crash: it stores the context
 * and callback that uncaughtException later needs and remembers the previous default handler,
 * which unregister puts back. The report renders as XML or indented text by recursing through each
 * node. With forwarding enabled, no report is built and the crash is passed on to the restored
 * default handler instead.
 */
package de.brilaro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.brilaro.lib.utils.image.WDYBitmapFactory;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Uncaught exception handler which replaces the default one after {@link #register(Context, OnCrashCallback)}.
 * On a crash it builds a {@link CrashReport} and starts the {@link HandleCrashActivity} with it, or, if
 * {@link #setForwardCrash(boolean)} is set, forwards the crash to the current default handler. The process is
 * killed afterwards.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Serializable because the whole object is put into the crash Intent; besides the fields read
	 * here (custom data, package name, log file path, useCustomHandler), every other field is only
	 * carried along to HandleCrashActivity.
	 */
	public static class CrashConfiguration implements Serializable {
		/**
		 * Appended as-is to every report after the package info; createReport also accepts this
		 * field being set to null.
		 */
		public List<CrashModelCategory> customCrashReportData = new ArrayList<GlobalExceptionHandler.CrashModelCategory>();
		public int res_img_icon;
		public int res_str_exceptionOccured;
		public int res_str_sendReportNotSuccessful;
		public int res_str_sendReportSuccessful;
		public int res_str_pleaseWait;
		public int res_str_yourReport = 0;
		public int res_str_send;
		public int res_str_close;
		public String reportUrl;
		public String applicationPackageName;
		public int res_wait_animationid;
		public String logFile;
		public boolean debugMode;
		/**
		 * When false, uncaughtException first passes the crash to the previous default handler and
		 * then still continues with its own handling.
		 */
		public boolean useCustomHandler = true;

	}

	public interface OnCrashCallback {

		/**
		 * Called when a crash happendend. You can longer use the activity for UI, since the activity is resetting.
		 * 
		 * @param t
		 * @param e
		 */
		public void onCrash(Thread t, Throwable e);
	}

	/**
	 * All available tags for things to add.
	 * 
	 */
	public static class CrashReport implements Serializable {
		// Java

		public static final String JAVA_VENDOR_URL = "java.vendor.url";
		public static final String JAVA_HOME = "java.home";
		public static final String JAVA_VM_SPEC_VERSION = "java.vm.specification.version";
		public static final String JAVA_CLASSPATH = "java.class.path";
		public static final String JAVA_CLASS_VERSION = "java.class.version";
		public static final String JAVA_VENDOR = "java.vendor";
		public static final String JAVA_VERSION = "java.version";

		// OS Specifications
		public static final String OS_ARCH = "os.arch";
		public static final String OS_VERSION = "os.version";
		public static final String OS_NAME = "os.name";

		public static final String RT_MEM_FREE = "runtime.freememory";
		public static final String RT_MEM_MAX = "runtime.maxmemory";
		public static final String RT_MEM_TOTAL = "runtime.totalmemory";

		public static final String BUILD_BRAND = "build.brand";
		public static final String BUILD_DEVICE = "build.device";
		public static final String BUILD_MODEL = "build.model";
		public static final String BUILD_PRODUCT = "build.product";
		public static final String BUILD_VERSION_INCREMENTAL = "build.version.incremental";
		public static final String BUILD_VERSION_SDK = "build.version.sdk";
		public static final String BUILD_VERSION_RELEASE = "build.version.release";

		public static final String CRASH_USER_DESCRIPTION = "crash.userdescription";
		public static final String CRASH_STACKTRACE = "crash.stacktrace";
		public static final String REPORT_REPORT = "report";

		public static final String PI_VERSION_CODE = "pi.versioncode";
		public static final String PI_VERSION_NAME = "pi.versionname";
		public static final String PI_PACKAGE_NAME = "pi.packagename";

		public static final String CRASH_LOGFILE = "crash.logfile";

		/**
		 * Top-level categories in insertion order; asXML and asString render them in this order,
		 * so the order createReport adds them in is the order of the output.
		 */
		private ArrayList<CrashModelCategory> _crashData = new ArrayList<GlobalExceptionHandler.CrashModelCategory>();

		public void add(CrashModelCategory cat) {
			_crashData.add(cat);
		}

		/**
		 * Builds the report in a fixed category order. Any System.getProperty value may be null;
		 * asXML writes such an attribute as an empty value. Reading the log file and building the
		 * stack trace are caught separately, so one failing still leaves the rest of the report;
		 * crashinfo is added even if both fail, then without children.
		 */
		public static CrashReport createReport(Throwable th, Context cont, CrashConfiguration config) {
			CrashReport cr = new CrashReport();
			CrashModelCategory cmc;

			// Java:
			cmc = new CrashModelCategory();
			cmc.name = "java";
			cmc.attributes.put("class_version", System.getProperty(CrashReport.JAVA_CLASS_VERSION));
			cmc.attributes.put("class_path", System.getProperty(CrashReport.JAVA_CLASSPATH));
			cmc.attributes.put("vendor", System.getProperty(CrashReport.JAVA_VENDOR));
			cmc.attributes.put("vendor_url", System.getProperty(CrashReport.JAVA_VENDOR_URL));
			cmc.attributes.put("home", System.getProperty(CrashReport.JAVA_HOME));
			cmc.attributes.put("version", System.getProperty(CrashReport.JAVA_VERSION));
			cmc.attributes.put("spec_version", System.getProperty(CrashReport.JAVA_VM_SPEC_VERSION));

			cr._crashData.add(cmc);

			// OS:
			cmc = new CrashModelCategory();
			cmc.name = "os";
			cmc.attributes.put("architecture", System.getProperty(CrashReport.OS_ARCH));
			cmc.attributes.put("name", System.getProperty(CrashReport.OS_NAME));
			cmc.attributes.put("version", System.getProperty(CrashReport.OS_VERSION));
			cr._crashData.add(cmc);

			// Runtime
			cmc = new CrashModelCategory();
			cmc.name = "runtime";
			// Whole kilobytes by integer division, e.g. 2,097,152 free bytes gives "2048 kb";
			// anything under 1024 bytes shows as "0 kb".
			cmc.attributes.put("mem_free", (Runtime.getRuntime().freeMemory() / 1024) + " kb");
			cmc.attributes.put("mem_total", (Runtime.getRuntime().totalMemory() / 1024) + " kb");
			cmc.attributes.put("mem_max", (Runtime.getRuntime().maxMemory() / 1024) + " kb");
			cr._crashData.add(cmc);

			// BUILD:
			cmc = new CrashModelCategory();
			cmc.name = "build";
			cmc.attributes.put("device", Build.DEVICE);
			cmc.attributes.put("brand", Build.BRAND);
			cmc.attributes.put("model", Build.MODEL);
			cmc.attributes.put("product", Build.PRODUCT);
			cmc.attributes.put("version_incremental", Build.VERSION.INCREMENTAL);
			cmc.attributes.put("version_release", Build.VERSION.RELEASE);
			cmc.attributes.put("version_sdk", Build.VERSION.SDK);
			cr._crashData.add(cmc);

			// Package Info:
			try {
				// getPackageInfo catches its own failures and returns an empty PackageInfo, so
				// this category is normally still added, then holding that empty object's field
				// values.
				PackageInfo pi = getPackageInfo(cont, config.applicationPackageName);
				cmc = new CrashModelCategory();
				cmc.name = "packageinfo";
				cmc.attributes.put("packagename", pi.packageName);
				cmc.attributes.put("versionname", pi.versionName);
				cmc.attributes.put("versioncode", "" + pi.versionCode);
				cr._crashData.add(cmc);
			} catch (Exception e) {
				Log.e(CrashReport.class, e, "can't aquire package information");
				e.printStackTrace();
			}

			// Custom categories land after packageinfo and before crashinfo; addAll adds the same
			// objects, not copies.
			if (config.customCrashReportData != null)
				cr._crashData.addAll(config.customCrashReportData);

			// crashinfo gets the log tail first (only if a log file is configured) and the
			// exception trace second.
			cmc = new CrashModelCategory();
			cmc.name = "crashinfo";
			try {
				if (config.logFile != null) {
					// Only the last 200 lines are read, which bounds the report size however large
					// the log grows.
					List<String> lf = TextUtils.loadTextTailFromFile(new File(config.logFile), 200);

					CrashModelCategory modCat = parseFromString(lf);
					cmc.subCategories.add(modCat);

				}

			} catch (Throwable e) {
				Log.e(CrashReport.class, e, "can't add log file");
				e.printStackTrace();
			}

			try {
				CrashModelCategory throwable = new CrashModelCategory();
				throwable.name = "exceptiontrace";
				getStackTrace(throwable, th);
				cmc.subCategories.add(throwable);

			} catch (Throwable e) {
				Log.e(CrashReport.class, e, "can't add stacktrace");
				e.printStackTrace();
			}

			cr._crashData.add(cmc);

			return cr;
		}

		/**
		 * Turns each log line into a child named after its level prefix (DEBUG, WARN, TRACE,
		 * ERROR, otherwise UNKOWN) whose innerText is the whole line; e.g. "WARN disk low" becomes
		 * a WARN node with that text. The prefix check is case-sensitive, so "warn disk low" is
		 * UNKOWN. An empty list yields a log node with no children.
		 */
		private static CrashModelCategory parseFromString(List<String> lf) {
			CrashModelCategory modCat = new CrashModelCategory();
			modCat.name = "log";
			int i = 0;
			final int size = lf.size();
			for (i = 0; i < size; i++) {
				String line = lf.get(i);
				CrashModelCategory cmc = new CrashModelCategory();
				if (line.startsWith("DEBUG")) {
					cmc.name = "DEBUG";
					cmc.innerText = line;
				} else if (line.startsWith("WARN")) {
					cmc.name = "WARN";
					cmc.innerText = line;
				} else if (line.startsWith("TRACE")) {
					cmc.name = "TRACE";
					cmc.innerText = line;
				} else if (line.startsWith("ERROR")) {
					cmc.name = "ERROR";
					cmc.innerText = line;
				} else {
					cmc.name = "UNKOWN";
					cmc.innerText = line;
				}

				modCat.subCategories.add(cmc);
			}

			return modCat;
		}

		/**
		 * Renames the passed node to exceptionstacktrace and nests the cause chain under it: each
		 * exception node becomes the parent of the next cause's node, so a throwable with two
		 * causes gives three exception nodes stacked three levels deep, each holding its message
		 * and a stacktrace child. A null throwable leaves the node as it was, with no children.
		 */
		private static void getStackTrace(CrashModelCategory model, Throwable aThrowable) {

			final String NEW_LINE = System.getProperty("line.separator");
			if (aThrowable != null) {
				model.name = "exceptionstacktrace";
				model.attributes.put("message", aThrowable.toString());
				Throwable cause = aThrowable;
				CrashModelCategory causeModel;
				while (cause != null) {

					causeModel = new CrashModelCategory();
					causeModel.name = "exception";

					causeModel.subCategories.add(getTrace(cause.getStackTrace()));
					causeModel.attributes.put("message", cause.toString());

					model.subCategories.add(causeModel);
					// Descend so the next cause is attached below this one rather than beside it.
					model = causeModel;
					cause = cause.getCause();
				}

			}

		}

		/**
		 * Builds one "at" node per frame. order records the frame index as text, 0 for the top
		 * frame. getLineNumber gives a negative number when the line is unknown, and that is
		 * stored as is.
		 */
		private static CrashModelCategory getTrace(StackTraceElement[] arr) {
			CrashModelCategory model = new CrashModelCategory();
			model.name = "stacktrace";

			for (int i = 0; i < arr.length; i++) {

				StackTraceElement element = arr[i];

				CrashModelCategory elem = new CrashModelCategory();
				elem.name = "at";
				elem.attributes.put("linenumber", "" + element.getLineNumber());
				elem.attributes.put("classname", element.getClassName());
				elem.attributes.put("filename", element.getFileName());
				elem.attributes.put("methodname", element.getMethodName());
				elem.attributes.put("isnativemethod", "" + element.isNativeMethod());
				elem.attributes.put("order", "" + i);
				model.subCategories.add(elem);

			}
			return model;
		}

		/**
		 * Wraps all categories in one crashreport root; each category starts at indent 0 and nests
		 * its children four spaces deeper per level.
		 */
		public String asXML() {
			StringBuilder sb = new StringBuilder();

			sb.append("<crashreport>");
			for (int i = 0; i < _crashData.size(); i++) {
				sb.append(_crashData.get(i).asXML(0));
			}
			sb.append("</crashreport>");

			return sb.toString();
		}

		/**
		 * Text form has no root; the rendered categories are simply concatenated.
		 */
		public String asString() {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < _crashData.size(); i++) {
				sb.append(_crashData.get(i).asString(0));
			}

			return sb.toString();
		}

	}

	/**
	 * Generic tree node used for every part of a report: a name, string attributes, optional text
	 * and ordered children. Serializable so it can travel inside the CrashReport extra.
	 */
	public static class CrashModelCategory implements Serializable {
		public String name;
		/**
		 * A HashMap, so attribute order in both renderings is unspecified and need not match
		 * insertion order.
		 */
		public Map<String, String> attributes = new HashMap<String, String>();
		public String innerText;
		public List<CrashModelCategory> subCategories = new ArrayList<GlobalExceptionHandler.CrashModelCategory>(0);

		/**
		 * name must be non-null or this throws. Two names are special: a stacktrace node prints
		 * one "at class.method(file:line)" line per child, and a log node is replaced by a fixed
		 * note. Any other node prints its name, its attributes two spaces deeper, its children
		 * four spaces deeper, a blank line, then innerText at its own indent.
		 */
		public String asString(int intend) {

			StringBuilder sb = new StringBuilder();

			if (name.equals("stacktrace")) {
				for (int i = 0; i < subCategories.size(); i++) {
					indent(intend, sb);
					sb.append("at ");
					sb.append(subCategories.get(i).attributes.get("classname"));
					sb.append('.');
					sb.append(subCategories.get(i).attributes.get("methodname"));
					sb.append('(');
					sb.append(subCategories.get(i).attributes.get("filename"));
					sb.append(':');
					sb.append(subCategories.get(i).attributes.get("linenumber"));
					sb.append(')');
					sb.append(TextUtils.LINE_SEPARATOR);
				}

				return sb.toString();
			} else if (name.equals("log")) {
				return "log file view omitted, submit and view on server\n\n";
			}

			indent(intend, sb);
			sb.append(name).append(TextUtils.LINE_SEPARATOR);
			String value;
			String key;
			for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();) {
				key = iterator.next();

				value = attributes.get(key);
				indent(intend + 2, sb);
				sb.append(key).append('=').append(value).append(TextUtils.LINE_SEPARATOR);
			}
			for (int i = 0; i < subCategories.size(); i++) {
				sb.append(subCategories.get(i).asString(intend + 4));
			}
			sb.append(TextUtils.LINE_SEPARATOR);

			if (innerText != null) {
				indent(intend, sb);
				sb.append(innerText).append(TextUtils.LINE_SEPARATOR);
			}

			return sb.toString();
		}

		/**
		 * Writes the open tag with escaped attributes, the children four spaces deeper, the
		 * escaped innerText, then the closing tag. name is written unescaped, so it has to be a
		 * valid element name already.
		 */
		public String asXML(int intend) {

			StringBuilder sb = new StringBuilder();

			indent(intend, sb);
			sb.append('<').append(name);

			String value;
			String key;
			for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();) {
				sb.append(' ');
				key = iterator.next();
				value = attributes.get(key);
				// Values are single-quoted, so escaping the apostrophe is what keeps them
				// well-formed; a null value is written as an empty value.
				sb.append(key).append("='").append(escapeXMLChars(value)).append("'");
			}

			sb.append('>');

			if (subCategories.size() > 0)
				sb.append(TextUtils.LINE_SEPARATOR);

			for (int i = 0; i < subCategories.size(); i++) {
				sb.append(subCategories.get(i).asXML(intend + 4));
			}

			sb.append(TextUtils.LINE_SEPARATOR);

			if (innerText != null) {
				indent(intend, sb);
				sb.append(escapeXMLChars(innerText)).append(TextUtils.LINE_SEPARATOR);
			}

			indent(intend, sb);
			sb.append("</").append(name).append(">").append(TextUtils.LINE_SEPARATOR);

			return sb.toString();
		}

		/**
		 * Appends intend spaces; zero or a negative value appends nothing.
		 */
		private void indent(int intend, StringBuilder sb) {
			for (int i = 0; i < intend; i++) {
				sb.append(' ');

			}

		}

		/**
		 * Escapes the XML special characters &amp;, &lt;, &gt;, " and ' in the given value.
		 * 
		 * @param value
		 * @return the escaped value
		 */
		private String escapeXMLChars(String value) {
			// E.g. "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". Pattern.quote makes each
			// search literal, and the replacements contain no $ or backslash, so replaceAll
			// inserts them verbatim.
			if (value == null)
				return "";
			// the ampersand has to go first, otherwise the other entities would be escaped again
			value = value.replaceAll(Pattern.quote("&"), "&amp;");
			value = value.replaceAll(Pattern.quote("\""), "&quot;");
			value = value.replaceAll(Pattern.quote("'"), "&apos;");
			value = value.replaceAll(Pattern.quote("<"), "&lt;");
			value = value.replaceAll(Pattern.quote(">"), "&gt;");

			return value;
		}
	}

	/**
	 * Handler that was the default when register ran; register and unregister treat non-null here
	 * as the registered marker, and it also receives the crash when useCustomHandler is false.
	 */
	private Thread.UncaughtExceptionHandler _defaultHandler;
	/**
	 * Set on the first crash and never cleared, so later calls on this instance skip the whole
	 * handling block.
	 */
	private boolean _alreadyCrashed;
	private OnCrashCallback _crashCallback;
	private Context _context;
	private CrashConfiguration _config;
	private boolean mForwardCrash;

	/**
	 * Decide whether the crash should be forwarded to the original exception handler, which usually
	 * leads to a custom crash dialog provided by the os.
	 * 
	 * @param b
	 */
	public void setForwardCrash(boolean b) {
		mForwardCrash = b;
	}

	/**
	 * Creates the handler with the given configuration. Use {@link #register(Context, OnCrashCallback)} to activate
	 * it. After handling a crash the process is killed.
	 * 
	 * @param config
	 */
	public GlobalExceptionHandler(CrashConfiguration config) {
		_config = config;
	}

	/**
	 * Sets the app to catch the exceptions, use unregister() to set it back to old handler
	 * 
	 * @param context
	 */
	public void register(Context context, OnCrashCallback crashCallback) {
		// Context and callback are replaced on every call, but the saved previous handler is kept,
		// so a second register never stores this instance as its own fallback.
		_context = context;
		_crashCallback = crashCallback;
		if (_defaultHandler != null) {
			// is registered...
			System.err.println("already registered");
		} else {
			_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Sets the old uncaughtExceptionHandler back if there was one and you did an register. If another handler has
	 * been set as default in the meantime, it is left in place.
	 */
	public void unregister() {
		if (_defaultHandler != null) {
			// Restores only while this instance is still the default; otherwise the current
			// handler stays and _defaultHandler is kept.
			if (Thread.getDefaultUncaughtExceptionHandler() != this) {
				System.err.println("what is that? assumed that i'm the only one, but is not the case");

			} else {
				Thread.setDefaultUncaughtExceptionHandler(_defaultHandler);
				System.err.println("exception handler resetted to default one");
				_defaultHandler = null;
			}
		}

		// Cleared even when the handler is not restored; uncaughtException with forwarding off
		// needs _context to build the Intent, so it has to run before this.
		_context = null;
		_crashCallback = null;

	}

	/**
	 * Handles the crash once per instance: prints to stderr, dumps the bitmap factory if it is
	 * initialized, notifies the callback (whose own failure is printed and ignored), then, unless
	 * forwarding, builds the report and starts HandleCrashActivity. The finally block runs whether
	 * or not these steps throw, so every handled crash ends with the process killed.
	 */
	public void uncaughtException(Thread thread, Throwable ex) {

		if (!_config.useCustomHandler) {
			// CALL DEFAULT:
			_defaultHandler.uncaughtException(thread, ex);
		}

		// use we already crashed, will not handle again
		if (_alreadyCrashed == false) {
			// Set before any work, so an uncaught exception arriving while this handling runs is
			// not handled a second time.
			_alreadyCrashed = true;

			try {
				System.err.println("OH YEAH: boredom is over, got something to do: Hey you, take more care!");

				ex.printStackTrace();

				System.err.println("Logging WDYBitmapFactory, if needed");
				if (WDYBitmapFactory.isInitialized()) {
					WDYBitmapFactory.getBitmapFactory().logAll();
				}

				try {
					if (_crashCallback != null)
						_crashCallback.onCrash(thread, ex);
				} catch (Throwable t) {
					t.printStackTrace();

				}

				CrashReport report = null;
				if (!mForwardCrash) {
					try {

						// If createReport throws, report stays null and the activity is still
						// started, with a null CRASH_REPORT extra.
						report = CrashReport.createReport(ex, _context, _config);

					} catch (Throwable e) {
						e.printStackTrace();
					}

					final Intent intent = new Intent(_context, HandleCrashActivity.class);
					intent.putExtra("CRASH_CONFIGURATION", _config);
					intent.putExtra("CRASH_REPORT", report);
					// NEW_TASK is needed because _context may be a non-Activity context, from
					// which Android only starts an activity in a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					_context.startActivity(intent);
				}

				// make sure we dont catch our own crash...
				unregister();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				// Normally unregister has already restored the previous handler as default, so the
				// crash goes to it rather than back to this instance.
				if (mForwardCrash)
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);

				// System.exit(10) follows in case killProcess returns, so the app does not keep
				// running after a handled crash.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);

			}
		}

	}

	/**
	 * Looks the package up with its activities. Any failure, a null context or an unknown package
	 * name included, is logged and yields a fresh empty PackageInfo, so the result is never null.
	 */
	public static PackageInfo getPackageInfo(Context context, String pckName) {
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(pckName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			Log.e(GlobalExceptionHandler.class, e, "no context/packageinfo");
			pi = new PackageInfo();
		}
		return pi;
	}

	/**
	 * Plain-text trace of a throwable and its causes; a null argument gives "no throwable". The
	 * cause loop starts with aThrowable itself, so its frames appear once unindented at the top
	 * and again, indented five spaces, under the first "Caused by:" heading; an exception with one
	 * cause thus yields the top list plus two "Caused by:" sections.
	 */
	public static String getStackTrace(Throwable aThrowable) {

		String text;
		final String NEW_LINE = System.getProperty("line.separator");

		text = aThrowable != null ? "" : "no throwable";

		if (aThrowable != null) {
			StringBuilder result = new StringBuilder("");

			result.append(aThrowable.toString());
			result.append(NEW_LINE);

			StackTraceElement a;
			StackTraceElement[] arr = aThrowable.getStackTrace();
			int i = 0;
			int len = arr.length;
			for (; i < len; i++) {
				a = arr[i];
				result.append(a);
				result.append(NEW_LINE);
			}

			Throwable cause = aThrowable;
			while (cause != null) {
				result.append("Caused by: ");
				result.append(cause.toString());
				result.append(NEW_LINE);
				i = 0;
				arr = cause.getStackTrace();
				len = arr.length;
				for (; i < len; i++) {
					result.append("     ");

					a = arr[i];
					result.append(a);
					result.append(NEW_LINE);
				}
				// The last frame line already ends in a line break, so these two add blank lines
				// between cause sections.
				result.append(NEW_LINE);
				result.append(NEW_LINE);

				cause = cause.getCause();
			}

			text = result.toString();

		}

		return text;
	}

}
