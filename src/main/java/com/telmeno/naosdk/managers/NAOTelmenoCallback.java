package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;

import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

/**
 * Bridges handed to the core: sync results back to the app, and HTTP requests out.
 */
public class NAOTelmenoCallback {

    /**
     * Passes a sync result of the core on to the app's listener.
     */
    public static class SyncCallback extends INAOSyncListener {
        private final ContextWrapper context;
        private final String apiKey;
        private final NAOSyncListener listener;

        public SyncCallback(ContextWrapper context, String apiKey, NAOSyncListener listener) {
            this.context = context;
            this.apiKey = apiKey;
            this.listener = listener;
        }

        @Override
        public void onSyncSuccess() {
            Log.logDebugLine(context, "[SYNC] " + apiKey + " success");
            if (listener != null) {
                listener.onSynchronizationSuccess();
            }
        }

        @Override
        public void onSyncFailure(NAOERRORCODE errorCode, String message) {
            Log.logDebugLine(context, "[SYNC] " + apiKey + " failure " + errorCode + " " + message);
            if (listener != null) {
                listener.onSynchronizationFailure(errorCode, message);
            }
        }
    }

    /**
     * The core's HTTP access, through the SDK's HttpHelper.
     */
    public static class HttpHelperAdapter {
        private final HttpHelper httpHelper;

        public HttpHelperAdapter(HttpHelper httpHelper) {
            this.httpHelper = httpHelper;
        }

        /**
         * The body of a GET, or null on failure.
         */
        public String getText(String url) {
            return httpHelper.getText(url);
        }

        /**
         * POSTs the key/value pairs as a form; the body of the answer, or null on failure.
         */
        public String postText(String url, String... keyValues) {
            return httpHelper.postText(url, keyValues);
        }
    }
}
