/*
 * Error listener that is also told when a delivery has completed.
 */
package com.telmeno.naosdk.api.external;

public interface NAOTrackingListener extends NAOErrorListener {
    void onDeliveryCompleted();
}
