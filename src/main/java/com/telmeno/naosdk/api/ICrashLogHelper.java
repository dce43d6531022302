package com.telmeno.naosdk.api;

/**
 * Crash-report keys and log lines that the core hands to the app.
 */
public abstract class ICrashLogHelper {
    public abstract void setUserIdentifier(String userId);

    public abstract void log(String message);

    public abstract void setBool(String key, boolean value);

    public abstract void setFloat(String key, float value);

    public abstract void setInt(String key, int value);

    public abstract void setString(String key, String value);
}
