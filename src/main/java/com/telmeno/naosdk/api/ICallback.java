package com.telmeno.naosdk.api;

/**
 * Result of an asynchronous core request (e.g. a log upload).
 */
public abstract class ICallback {
    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);
}
