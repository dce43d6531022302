/*
 * Listener that receives each fired NaoAlert, plus errors through NAOErrorListener.
 */
package com.telmeno.naosdk.api.external;

public interface NAOGeofencingListener extends NAOErrorListener {
    void onFireNaoAlert(NaoAlert alert);
}
