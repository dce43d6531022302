/*
 * Runs on each lost-beacon check alarm: it expires stale beacons, then stops background scanning,
 * fires the region-exit handler, or reschedules the next check. The checker, scheduler and scan
 * controller are static and created lazily from the application context, so later broadcasts in
 * the same process reuse them.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.helpers.Log;

public class BeaconCheckLostAlarmReceiver extends BroadcastReceiver {

    private static RegionTriggerController lostChecker;
    private static CheckExitScheduler alarmScheduler;
    private static com.telmeno.naosdk.controllers.BackgroundScanController controller;
    private String tag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.logDebugLine(context, tag + "Check beacon lost >> inside: " + com.telmeno.naosdk.controllers.BackgroundScanController.isInsideBeaconRegion(context));
        Context appContext = context.getApplicationContext();
        if (lostChecker == null) {
            lostChecker = new RegionTriggerController(new BeaconAreaStateStore(appContext));
        }
        if (alarmScheduler == null) {
            alarmScheduler = CheckExitScheduler.getInstance(appContext);
        }
        lostChecker.markExpiredBeacons();
        if (controller == null) controller = new com.telmeno.naosdk.controllers.BackgroundScanController(appContext);
        if (!controller.hasWakeUpTargets()) {
            Log.logDebugLine(appContext, tag + "Check beacon lost >> hasListeners: " + !controller.hasWakeUpTargets());
            // With no wake-up targets left, the wake-up listener is removed and the method returns
            // without touching the alarm schedule.
            controller.removeWakeUpListener(null, true);
            return;
        } else if (lostChecker.shouldTriggerExit()) {
            Log.logDebugLine(appContext, tag + "Check beacon lost >> shouldTriggExitMonitoringRegion - isInsideMonitoringRegion: " + com.telmeno.naosdk.controllers.BackgroundScanController.isInsideBeaconRegion(appContext));
            if (com.telmeno.naosdk.controllers.BackgroundScanController.isInsideBeaconRegion(appContext)) {
                // After this branch control falls through to stopScheduling, so a triggered exit
                // always ends the periodic check.
                RegionExitHandler.handleExitMonitoringRegion(appContext);
            }
        } else {
            // Outside the beacon region this branch also falls through to stopScheduling.
            if (com.telmeno.naosdk.controllers.BackgroundScanController.isInsideBeaconRegion(appContext)) {
                Log.logDebugLine(appContext, tag + "Check beacon lost >> going to startSchedulingCheckExitJob");
                int interval = lostChecker.getSeenCount();
                // A negative count keeps the scheduler's current period; a count of 30, for
                // example, sets a 30 second period.
                if (interval > -1) {
                    alarmScheduler.setPeriodSeconds(interval);
                }
                alarmScheduler.startScheduling();
                return;
            }
        }
        // cleanup
        alarmScheduler.stopScheduling();
    }



}
