package com.telmeno.naosdk.fota;

/**
 * Where a beacon stands in a configuration mission, from first sight to processed.
 */
public enum BeaconState {
    NO_STATE,
    NOT_SEEN,
    SEEN,
    CONNECTABLE,
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    CHECKING_VERSION,
    CHECKING_CHECKSUM,
    AUTHENTICATING,
    AUTHENTICATED,
    PROCESSING,
    FIRMWARE_UPGRADING,
    PROCESSED,
    ERRORED,
    DISCONNECTED,
    NOT_APPLICABLE
}
