package com.telmeno.models;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.controllers.BackgroundScanController;

/**
 * Wakes the stored region-exit handler when a background BLE scan delivers a result. If it cannot,
 * it stops the wake-up scan.
 */
public class BackgroundScanReceiver extends BroadcastReceiver {

    /**
     * Instantiates the handler class stored in the preferences and hands it the application context.
     *
     * @param hName   fully qualified name of the handler class
     * @param context
     * @return the handler, or null if it could not be instantiated
     */
    private RegionExitHandler instantiateHandler(String hName, Context context) {
        RegionExitHandler h = null;
        try {
            // The stored class needs an accessible no-argument constructor. A missing class or a
            // failed instantiation is printed, and the method returns null.
            h = (RegionExitHandler) Class.forName(hName).newInstance();
            h.onMonitoringPassed(context.getApplicationContext());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        return h;
    }

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks an intent with no scan callback type, and such intents are ignored entirely.
        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        String hName = PrefHelper.get(context, "background_scan_receiver", null);

        if (callbackType != -1) {
            // With no stored handler class or no wake-up targets, nothing can react, so the
            // background scan is torn down.
            if (hName != null && !hName.isEmpty() && new BackgroundScanController(context).hasWakeUpTargets()) {
                if (instantiateHandler(hName, context) == null) {
                    Log.restricted(getClass().getSimpleName(), "onReceive >> stopWakeUpBackgroundScan");
                    new BackgroundScanController(context).removeWakeUpListener(null, true);
                }
            } else {
                Log.restricted(getClass().getSimpleName(), "onReceive >> stopWakeUpBackgroundScan");
                new BackgroundScanController(context).removeWakeUpListener(null, true);
            }
        }
    }

}
