package de.brilaro.lib.utils;

/**
 * Static entry point for logging; every call is handed on to the root logger of {@link LogFactory}.
 */
public class Log {

    public static void d(Class c, Object... message) {
        // The root logger is fetched on every call, not cached here.
        LogFactory.getRootLogger().d(c, message);
    }

    public static void t(Class c, Object... messages) {
        LogFactory.getRootLogger().t(c, messages);
    }

    public static void w(Class c, Object... messages) {
        LogFactory.getRootLogger().w(c, messages);
    }

    public static void e(Class c, Throwable t, Object... messages) {
        LogFactory.getRootLogger().e(c, t, messages);
    }

    public static void e(Class c, Object... messages) {
        // Same as e(c, null, messages).
        LogFactory.getRootLogger().e(c, null, messages);
    }

    public static boolean isDebug() {
        return LogFactory.getRootLogger().isDebug();
    }
}
