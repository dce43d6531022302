/*
 * Error codes passed with error and sync-failure callbacks.
 */
package com.telmeno.naosdk.api.external;

public enum NAOERRORCODE {
    GENERIC_ERROR,
    INTERNAL_ERROR
}
