/*
 * Routes logging through one static root Logger and turns message parts into text with pluggable
 * converters. getRootLogger installs a SimpleAndroidLogLogger if no logger was set before the
 * first call. LogFactory.toString joins message parts, using the first converter that accepts each
 * part; both Logger implementations call it for their varargs methods. SimpleAndroidLogLogger
 * forwards each call to android.util.Log and adds elapsed times to debug lines. PersistentLogger
 * deletes the log folder's contents when it is built, then writes timestamped lines to a file, to
 * the console, or to both, as its config says.
 */
package de.brilaro.lib.utils;

import de.brilaro.lib.utils.logconverter.ThrowableConverter;
import de.brilaro.lib.utils.logconverter.W3CDOMConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * To register a new converter use: LogFactory.registerMessageObjectConvert();
 */
@Deprecated
public class LogFactory {
	/**
	 * Level labels that PersistentLogger.log writes as the first column of each line; UNKOWN is
	 * kept only when the tag matches no known level.
	 */
	public final static String ERROR = "ERROR", TRACE = "TRACE",
			WARN = "WARN", DEBUG = "DEBUG", UNKOWN = "UNKOWN";

	/**
	 * In the shown implementations d goes to debug output, e to error output with a Throwable, t
	 * to android.util.Log.i, and w to warning output.
	 */
	public static interface Logger {
		void d(Class c, Object...message);
		void d(Class c, String message);
		void e(Class c, Throwable t, String message);
		void e(Class c, Throwable t, Object...messages);
		void t(Class c, Object...messages);
		void t(Class c, String messages);
		void w(Class c, Object...messages);
		void w(Class c, String messages);
		void close();
		void flush();
		void setLogDebug(boolean b);
		boolean isDebug();
	}
	/**
	 * isConvertible takes any Object so toString can test every part; convert is then called
	 * unchecked with that same object, so a converter must handle every object it accepts.
	 */
	public static interface MessageObjectConverter<E> {
		boolean isConvertible(Object o);
		String convert(E e);
	}
	
	//stores the converter
	private static ArrayList<MessageObjectConverter> _converter;
	/**
	 * Stays null until setRootLogger is called or getRootLogger installs its fallback.
	 */
	private static Logger _logger;
	static {
		// The built-in converters go in first, and toString uses the first match, so they take
		// precedence over later registrations that accept the same object.
		_converter = new ArrayList<MessageObjectConverter>();
		_converter.add(new W3CDOMConverter());
		_converter.add(new ThrowableConverter());
	}
	
	/**
	 * this method should be called before using the logger, if not a simple logger will
	 * be added
	 */
	public final static void setRootLogger(Logger logger) {
		// The previous logger, if any, is neither flushed nor closed here.
		_logger = logger;
	}
	public final static Logger getRootLogger() {
		// The fallback is installed lazily and stays until a later setRootLogger call replaces it.
		if (_logger == null) {
			android.util.Log.w(LogFactory.class.getSimpleName(),"You should init the Logger properly before using it!");
			_logger = new SimpleAndroidLogLogger();
		}
		return _logger;
	}

	/**
	 * register s stringconvert to convert separate message classes delivered
	 * using a log
	 */
	public final static void registerMessageObjectConvert(MessageObjectConverter converter) {
		// Appended at the end, so it is consulted only for parts that no earlier converter
		// accepts; there is no duplicate check.
		_converter.add(converter);
	}

	/**
	 * remove the string creation from log-code
	 * 
	 * @param obj the message parts, converted by the first matching converter or by toString()
	 * @return the concatenated message
	 */
	public static String toString(Object[] obj) {
		// Null and empty arrays both give "".
		if (obj == null)
			return "";
		int length = obj.length;
		if (length == 0)
			return "";
		// A single element skips the converters and uses its own toString(), or "" if it is null.
		if (length == 1) {
			return obj[0] == null ? "" : obj[0].toString();
		}
		StringBuilder sb = new StringBuilder();
		// Parts are joined with no separator and null parts are dropped, so {"a", null, 5} gives
		// "a5" if no converter accepts those parts.
		for (int i = 0; i < length; i++) {
			Object o = obj[i];
			if (o != null) {
				int converterCount = _converter.size();
				boolean converted = false;
				// Converters are tried in registration order, and the first one that accepts the
				// part is the only one used.
				for (int conv = 0; conv < converterCount; conv++) {
					MessageObjectConverter converter = _converter.get(conv);
					if (converter.isConvertible(o)) {
						sb.append(converter.convert(o));
						converted = true;
						break;
					}
				}
				// A part that no converter accepts falls back to its own toString().
				if (!converted)
					sb.append(o.toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Logger that writes straight to android.util.Log. The no-argument constructor leaves debug
	 * output, debug times and full class names all enabled.
	 */
	public static class SimpleAndroidLogLogger implements Logger {

		/**
		 * s_timebase is reset after every debug line, while s_startimebase stays at construction
		 * time.
		 */
		private long s_timebase = System.currentTimeMillis();
		private long s_startimebase = System.currentTimeMillis();

		private final void debug(String cat,String text) {
			android.util.Log.d(cat, text+" ("+(System.currentTimeMillis() - s_timebase) / 1000.0f+"s)["+(System.currentTimeMillis() - s_startimebase) / 1000.0f +"]");
			s_timebase = System.currentTimeMillis();
		}
		
		private boolean _logDebug = true;
		private boolean _logDebugTimes = true;
		private boolean _logFullClassNames = true;
		public SimpleAndroidLogLogger() {
			
		}
		
		public SimpleAndroidLogLogger(boolean logDebug, boolean logDebugTimes, boolean logFullClassNames) {
			_logDebug = logDebug;
			_logDebugTimes = logDebugTimes;
			_logFullClassNames = logFullClassNames;
		}
		
		private String catName(Class c) {
			// getName includes the package and getSimpleName does not; for an anonymous class
			// getSimpleName is "".
			return _logFullClassNames ? c.getName() : c.getSimpleName();
		}
		@Override
		public void d(Class c, Object... message) {
			if (_logDebug)
				debug(catName(c),LogFactory.toString(message));
		}

		@Override
		public void d(Class c, String message) {
			if (_logDebug)
				debug(catName(c),message);
		}

		@Override
		public void e(Class c, Throwable t, Object... messages) {
			// Passing the Throwable to Log.e makes Android print its stack trace after the
			// message.
			android.util.Log.e(catName(c),LogFactory.toString(messages),t);
		}

		@Override
		public void e(Class c, Throwable t, String message) {
			android.util.Log.e(catName(c),message,t);
		}

		@Override
		public void t(Class c, Object... messages) {
			// Trace-level messages are written at Android's info level.
			android.util.Log.i(catName(c),LogFactory.toString(messages));			
		}

		@Override
		public void t(Class c, String messages) {
			android.util.Log.i(catName(c),messages);			
		}

		@Override
		public void w(Class c, Object... messages) {
			android.util.Log.w(catName(c),LogFactory.toString(messages));			
		}

		@Override
		public void w(Class c, String messages) {
			android.util.Log.w(catName(c),messages);			
		}

		@Override
		public void close() {
		}

		@Override
		public void flush() {
		}

		@Override
		public void setLogDebug(boolean b) {
			
		}

		@Override
		public boolean isDebug() {
			return _logDebug;
		}
		
	}
	
	/**
	 * A persistent Logger. Writes the messages into a log file and/or the
	 * console, depending on its configuration. Existing files in the log
	 * folder are deleted when the logger is created.
	 */
	public static class PersistentLogger implements Logger {

		/**
		 * A mutable holder for settings. The logger keeps a reference to it rather than a copy, so
		 * the constructor's change to logIntoFile after an open failure is visible to the caller.
		 */
		public static class PersistentLoggerConfig {
			public String folderForLog;
			public boolean logDebug;
			public String logFileName;
			public boolean logFullClassNames;
			public boolean logIntoConsole;
			public boolean logIntoFile;
			@Override
			public String toString() {
				return "PersistentLoggerConfig [folderForLog=" + folderForLog
						+ ", logDebug=" + logDebug + ", logFileName="
						+ logFileName + ", logFullClassNames="
						+ logFullClassNames + ", logIntoConsole="
						+ logIntoConsole + ", logIntoFile=" + logIntoFile + "]";
			}

		}

		/**
		 * Tags that the public methods pass to log; they pick the label and the console method.
		 */
		private final int D = 0, E = 1, W = 2, T = 3;

		private PersistentLoggerConfig _config;
		private File _base;
		private File _fLog;
		private PrintWriter _wLog;

		/**
		 * Pattern: year.month.day - hours:minutes:seconds, then milliseconds (S) with no padding.
		 */
		private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd - HH:mm:ss,S");
		/**
		 * One Date instance is reused by every log call and reset to the current time each time.
		 */
		private Date _currentDate = new Date();

		public PersistentLogger(PersistentLoggerConfig config) {
			_config = config;
			// The folder is created if missing. If that fails, the error is only logged and
			// construction continues.
			_base = new File(_config.folderForLog);
			if (!_base.exists())
				_base.mkdirs();
			if (!_base.exists()) {
				android.util.Log.e(LogFactory.class.getSimpleName(),
						"Can't access my log base folder " + _base);
			}

			// Runs before the file is opened, so every entry in the folder is deleted, including
			// the previous file of the same name.
			clearOldLogs();

			try {
				if (_config.logIntoFile) {
					_fLog = new File(_config.folderForLog, _config.logFileName);

					// PrintWriter(File) creates or truncates the file and does not flush
					// automatically, so lines reach disk only on flush, close or a full buffer.
					_wLog = new PrintWriter(_fLog);
				}
			} catch (FileNotFoundException e) {
				android.util.Log.e(LogFactory.class.getSimpleName(),
						"can't open my log file to write into " + _fLog, e);
				// Changes the caller's config, so later log calls skip the file and close() skips
				// _wLog.
				_config.logIntoFile = false; // disable logging into file
			}

			if (_config.logIntoFile)
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						close();
					}
				});
		}

		@Override
		public void close() {
			// Logged before the writer is closed, so the line can still reach the file if debug
			// logging is on.
			d(getClass(), "closing this Logger");
			if (_config.logIntoFile) {
				_wLog.flush();
				_wLog.close();
			}
		}

		private void clearOldLogs() {
			File[] files = _base.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (files == null)
				android.util.Log.e(this.getClass().getName(),
						"can't acces my log folder");
			else {
				for (File f : files) {
					f.delete();
				}
			}
		}

		private String catName(Class c) {
			return _config.logFullClassNames ? c.getName() : c.getSimpleName();
		}

		/**
		 * Debug lines pass two checks: _config.logDebug in d() and _logDebug here, and both must
		 * be true.
		 */
		private void log(int tag, Class c, Object... msg) {
			if (!_logDebug && tag == D)
				return;

			String t = UNKOWN;
			_currentDate.setTime(System.currentTimeMillis());
			String timestamp = _dateFormat.format(_currentDate);

			switch (tag) {
			case D:
				t = DEBUG;
				break;
			case E:
				t = ERROR;
				break;
			case W:
				t = WARN;
				break;
			case T:
				t = TRACE;
				break;
			}

			String opt1 = catName(c);
			String opt2 = LogFactory.toString(msg);

			// File line layout: level padded to 6 characters, timestamp padded to 25, category,
			// message, then a space and "\n", e.g. "WARN   " followed by the padded timestamp.
			if (_config.logIntoFile)
				_wLog.printf("%1$-6s %2$-25s %3$s %4$s \n", t, timestamp, opt1,
						opt2);

			if (_config.logIntoConsole) {
				switch (tag) {
				case D:
					android.util.Log.d(opt1, opt2);
					break;
				case E:
					android.util.Log.e(opt1, opt2);
					break;
				case W:
					android.util.Log.w(opt1, opt2);
					break;
				case T:
					android.util.Log.i(opt1, opt2);
					break;
				default:
					System.out.println(t + " " + opt1 + " " + timestamp + " "
							+ opt2);
				}
			}

		}

		/**
		 * Returns the live config object, not a copy.
		 */
		public PersistentLoggerConfig getConfiguration() {
			return _config;
		}
		
		private boolean _logDebug = true;
		@Override
		public void d(Class c, Object... message) {
			if (_config.logDebug)
				log(D, c, message);			
		}

		@Override
		public void d(Class c, String message) {
			if (_config.logDebug)
				log(D, c, message);			
		}

		@Override
		public void e(Class c, Throwable t, Object... msg) {
			// The Throwable is appended after the message parts, so e(c, t, "a", "b") logs the
			// parts {"a", "b", t}.
			Object[] os = new Object[msg.length + 1];
			System.arraycopy(msg, 0, os, 0, msg.length);
			os[msg.length] = t;
			log(E, c, os);
		}

		@Override
		public void e(Class c, Throwable t, String msg) {
			// In this overload the Throwable comes before the message text.
			log(E, c, t, msg);
		}

		@Override
		public void t(Class c, Object... msg) {
			log(T, c, msg);
		}

		@Override
		public void t(Class c, String msg) {
			log(T, c, msg);
			
		}

		@Override
		public void w(Class c, Object... msg) {
			log(W, c, msg);
		}

		@Override
		public void w(Class c, String msg) {
			log(W, c, msg);
			
		}

		@Override
		public void flush() {
			// Only the file writer buffers output; console output goes straight to
			// android.util.Log.
			if (_config.logIntoFile)
				_wLog.flush();
		}

		@Override
		public void setLogDebug(boolean b) {
			_logDebug = b;
		}

		@Override
		public boolean isDebug() {
			return _logDebug;
		}
		
	}
}
