/*
 * Receives each wake-up registration status together with a message text.
 */
package com.telmeno.naosdk.api.external;

public interface NAOWakeUpRegistrationListener {
    void onStatusChanged(TNAOWAKEUP_REGISTER_STATUS status, String errorMessage);
}
