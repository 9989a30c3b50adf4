package unnamed;

import android.util.Log;

/**
 * 日志相关输出类
 */
public class Logger {
    /**
     * A single printer shared by all methods, which decides the enabled levels.
     */
    public static LogPrinter printer = new LogPrinter();

    /**
     * 输出debug日志
     */
    public static void logDebug(String tag, String msg) {
        // Level is checked first. A null tag or message is then dropped silently.
        if (!isDebugEnabled()) {
            return;
        }

        if (tag != null && msg != null) {
            printer.print(Log.DEBUG, tag, msg);
        }
    }

    /**
     * 是否支持Debug类型日志
     */
    public static boolean isDebugEnabled() {
        return printer.isLoggable(Log.DEBUG);
    }

    /**
     * 输出info日志
     */
    public static void logInfo(String tag, String msg) {
        if (!isInfoEnabled()) {
            return;
        }

        if (tag != null && msg != null) {
            printer.print(Log.INFO, tag, msg);
        }
    }

    /**
     * 是否支持info类型日志
     */
    public static boolean isInfoEnabled() {
        return printer.isLoggable(Log.INFO);
    }

    /**
     * 输出info日志
     */
    public static void logInfoFormat(String tag, String format, Object... obj) {
        if (!isInfoEnabled()) {
            return;
        }

        if (tag != null && format != null) {
            // Formatting runs only when info is enabled. A bad format string throws from
            // String.format.
            String msg = String.format(format, obj);
            printer.print(Log.INFO, tag, msg);
        }
    }

    /**
     * 是否支持warn类型日志
     */
    public static boolean isWarnEnabled() {
        return printer.isLoggable(Log.WARN);
    }

    /**
     * 输出warn日志
     */
    public static void logWarn(String tag, String msg) {
        if (!isWarnEnabled()) {
            return;
        }

        if (tag != null && msg != null) {
            printer.print(Log.WARN, tag, msg);
        }
    }

    /**
     * 是否支持error类型日志
     */
    public static boolean isErrorEnabled() {
        return printer.isLoggable(Log.ERROR);
    }

    /**
     * 输出error类型日志
     */
    public static void logError(String tag, String msg) {
        if (!isErrorEnabled()) {
            return;
        }

        if (tag != null && msg != null) {
            printer.print(Log.ERROR, tag, msg);
        }
    }
}
