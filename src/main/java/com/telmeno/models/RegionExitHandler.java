package com.telmeno.models;

import android.content.Context;

import com.telmeno.naosdk.controllers.BackgroundScanController;

import java.lang.ref.WeakReference;

/**
 * Handles the beacon region of the background scan up to API 30, where scan results reach
 * BackgroundScanReceiver: a result marks the device inside (listeners hear onScanStopped, the
 * enter-monitoring event), checks coverage, and arms the exit check; the exit comes from
 * handleExitMonitoringRegion (Trackables).
 */
public class RegionExitHandler extends Trackables {

    public RegionExitHandler() {
    }

    public void onMonitoringPassed(Context context) {
        RegionTriggerController tracker = new RegionTriggerController(new BeaconAreaStateStore(context));
        tracker.registerBeaconEnter("background_scan", System.currentTimeMillis());
        if (!BackgroundScanController.isInsideBeaconRegion(context)) {
            BackgroundScanController.setInsideBeaconRegion(context, true);
            for (WeakReference<BeaconScanListener> listener : BackgroundScanController.getListeners()) {
                if (listener.get() != null) {
                    listener.get().onScanStopped();
                }
            }
            BackgroundScanController.startAndroidCoverageService(context, false, -1);
        }
        CheckExitScheduler.getInstance(context).startScheduling();
    }
}
