package logging;

import android.util.Log;

/**
 * Logs to logcat under one tag.
 */
public final class Logger {

    private static final String TAG = "VideoEditor";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
