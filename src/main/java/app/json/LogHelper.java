/*
 * Static wrappers over android.util.Log for the info, error, warning and debug levels; info and
 * error forward to logInfo and logError, so both names write the same entries.
 */
package app.json;

import android.util.Log;

public abstract class LogHelper {

    /**
     * Provide log facility
     */


    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        logInfo(tag, message);
    }

    public static void error(String tag, String message) {
        logError(tag, message);
    }
}
