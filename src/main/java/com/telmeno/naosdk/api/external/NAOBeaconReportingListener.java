/*
 * Beacon reporting listener that adds nothing to NAOErrorListener's onError.
 */
package com.telmeno.naosdk.api.external;

public interface NAOBeaconReportingListener extends NAOErrorListener {
}
