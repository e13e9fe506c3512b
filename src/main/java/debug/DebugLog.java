package debug;

import android.util.Log;

/**
 * The report log: messages and exceptions kept for error reports; every DebugLog the sources
 * name is this one.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";
    private static final StringBuilder REPORT = new StringBuilder();

    private DebugLog() {
    }

    public static synchronized void log(String msg) {
        Log.w(TAG, String.valueOf(msg));
        REPORT.append(msg).append('\n');
    }

    public static void log(Throwable e) {
        logException(e);
    }

    public static void logMessage(String msg) {
        log(msg);
    }

    public static void logException(Throwable e) {
        log(Log.getStackTraceString(e));
    }

    /** Everything logged so far, for an error report. */
    public static synchronized String getReport() {
        return REPORT.toString();
    }
}
