/*
 * Mission lifecycle states; BeaconConfFragment sets its start button label from them.
 */
package com.telmeno.naosdk.fota;

public enum MissionState {
    NON_EXECUTED,
    IN_PROGRESS,
    STOPPED,
    COMPLETED
}
