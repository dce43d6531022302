/*
 * Callbacks the positioning service makes to the open site. They cover position fixes and fix
 * status, beacon and Wi-Fi access-point lists and counts, alerts and the outcome of data
 * synchronization. They also cover requests that the user turn on Wi-Fi, Bluetooth or location, or
 * calibrate the compass.
 */
package app.listener;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import app.beacon.PositionFix;

import java.util.ArrayList;

/**
 * What the positioning service (NaoServiceController, WifiLocationProvider) reports to the open
 * site.
 */
public interface NaoServiceListener {

    void onPositionChanged(PositionFix fix);

    void onFixStatusChanged(TNAOFIXSTATUS status);

    void onErrorMessage(String message);

    void onFireNaoAlert(NaoAlert alert);

    void onBleListUpdated(ArrayList list);

    void onFilteredBleListUpdated(ArrayList list);

    void onBeaconCountChanged(int count);

    void onWifiAPsNumberChanged(int count);

    void onLimitedAccuracy();

    void requiresCompassCalibration();

    void onWifiRequired();

    void onBleRequired();

    void onLocationRequired();

    /**
     * Carries the SDK error code with its message when synchronization fails.
     */
    void onSynchronizationFailure(NAOERRORCODE code, String message);

    void onSynchronizationSuccess();
}
