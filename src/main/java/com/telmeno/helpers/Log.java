package com.telmeno.helpers;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utils.LogFileLocator;

/**
 * The SDK's logger. alwaysWarn/alwaysError always reach the Android log; restricted lines are
 * debug output; writeToLog lines and, while debug lines are on, logDebugLine lines are also
 * appended to the SDK log file (LogFileLocator), which NAOServicesConfig.getNAOLog shows.
 */
public class Log {
    private static volatile boolean logDebugLines = false;
    private static volatile String logFilePath;

    public static void alwaysWarn(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void alwaysError(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void restricted(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void writeToLog(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
        append(tag + " : " + message);
    }

    public static void logDebugLine(Context context, String line) {
        if (context != null && logFilePath == null) {
            logFilePath = new LogFileLocator(context).getLogFilePath();
        }
        if (logDebugLines) {
            android.util.Log.d("NAODebug", String.valueOf(line));
            append(line);
        }
    }

    public static void setLogDebugLines(boolean enabled) {
        logDebugLines = enabled;
    }

    public static boolean isLogDebugLines() {
        return logDebugLines;
    }

    private static synchronized void append(String line) {
        if (logFilePath == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            android.util.Log.w("Log", "can't write log file: " + e.getMessage());
        }
    }
}
