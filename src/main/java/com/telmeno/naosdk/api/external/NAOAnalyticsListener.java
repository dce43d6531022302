/*
 * Analytics listener whose only callback is onError from NAOErrorListener.
 */
package com.telmeno.naosdk.api.external;

public interface NAOAnalyticsListener extends NAOErrorListener {
}
