package com.telmeno.naosdk.api;

/**
 * The core's measurement recorder: writes the sensor frames it receives to a log file, with
 * the user's markers.
 */
public abstract class IMeasureLogger {
    public abstract boolean isLoggingMeasurements();

    public abstract void startLoggingMeasurements(String path, boolean append);

    public abstract void stopLoggingMeasurements();

    public abstract void setMemsRecording(boolean enabled);

    public abstract void onNewUserLoc(LocationFix location, int level);
}
