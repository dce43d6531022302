package com.telmeno.naosdk.api;

/**
 * Remote debug commands from the core: "START", "STOP" or "MARKER_n".
 */
public abstract class IDebugCallback {
    public abstract void onDebugCallback(String tag);
}
