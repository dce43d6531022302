/*
 * Base listener: each service listener extending it receives errors as a code plus a message.
 */
package com.telmeno.naosdk.api.external;

public interface NAOErrorListener {
    void onError(NAOERRORCODE errorCode, String message);
}
