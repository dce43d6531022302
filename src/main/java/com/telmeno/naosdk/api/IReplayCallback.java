/*
 * Set through setReplayCallback to hear of replay start and stop, and of updates carrying a
 * message and an int progress.
 */
package com.telmeno.naosdk.api;

public abstract class IReplayCallback {
    public abstract void onReplayStarted();

    public abstract void onReplayStopped();

    public abstract void onReplayUpdate(String message, int progress);
}
