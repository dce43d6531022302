/*
 * Process-wide singleton that arms a one-shot RTC wake-up alarm and cancels it in stopScheduling.
 * startScheduling arms the alarm only when no armed alarm is still pending. The alarm broadcasts
 * to the beacon check receiver, or above API 30 to the wake-up receiver with the beacon_check_lost
 * action. The first startScheduling call also registers the Bluetooth state receiver on the
 * application context.
 */
package com.telmeno.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpReceiver;

import java.util.Calendar;

public class CheckExitScheduler {

    private static CheckExitScheduler instance = null;

    public static CheckExitScheduler getInstance(Context context) {
        if (instance == null)
            instance = new CheckExitScheduler(context);

        return instance;
    }

    private final String tag = getClass().getSimpleName();
    private final AlarmManager alarmManager;
    private final PendingIntent pendingIntent;
    /**
     * Delay between a startScheduling call and the alarm it arms; the default is 90 s.
     */
    private int periodMs = 90000;
    private long nextAlarmMs = 0;

    private Context context;

    public void setPeriodSeconds(int s)
    {
        // Takes effect at the next arming; an alarm already set keeps its trigger time.
        periodMs = s * 1000;
    }
    /**
     * The Bluetooth-state receiver is registered once per process, not on every scheduling.
     */
    private static BeaconCheckLostAlarmReceiver stateReceiver;

    public void startScheduling() {
        try {
            if (stateReceiver != null) {
                // already listening to Bluetooth state changes
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){

                // From Android 13 a receiver registration must state whether it is exported, hence
                // the extra flag.
                context.getApplicationContext().registerReceiver(stateReceiver = new BeaconCheckLostAlarmReceiver() , new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), Context.RECEIVER_EXPORTED);
            }else{

                context.getApplicationContext().registerReceiver(stateReceiver = new BeaconCheckLostAlarmReceiver() , new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            }
            // This intent must match the one built in the constructor, with the same target and
            // request code 1, or the lookup below cannot find the scheduled PendingIntent.
            Intent bcastIntent = new Intent(context, BeaconCheckLostAlarmReceiver.class);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                bcastIntent = new Intent(context, WakeUpReceiver.class).setAction("beacon_check_lost");
            }
            // FLAG_NO_CREATE makes this a lookup only. The alarm is armed only when no such
            // PendingIntent is found or its last trigger time has passed.
            boolean alarmUp = (PendingIntent.getBroadcast(context, 1,
                    bcastIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null)
                    && nextAlarmMs > Calendar.getInstance().getTimeInMillis();
            Log.restricted(tag, "startSchedulingCheckExitJob period (ms): " + periodMs + ", alarmUp? " + alarmUp);

            if (!alarmUp) {
                    // With the default period, a call at time t arms the alarm for t + 90000 ms. A
                    // second call 30 s later sees a future nextAlarmMs and does nothing, while a
                    // call after t + 90000 ms arms a new alarm.
                    long triggerMs = Calendar.getInstance().getTimeInMillis() + periodMs;
                    // The alarm fires once, even in Doze, so each repeat needs another
                    // startScheduling call.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pendingIntent);
                    nextAlarmMs = triggerMs;
            }
        }catch (Exception e){
            Log.alwaysWarn(tag, e.getMessage());
        }
    }

    public void stopScheduling() {
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        // Cancelling the alarm leaves the PendingIntent in place, so clearing nextAlarmMs is what
        // lets the next startScheduling re-arm it.
        nextAlarmMs = 0;
        Log.restricted(tag, "stopScheduling");
    }

    private CheckExitScheduler(Context cntxt) {
        Log.restricted(tag, "Create CheckExitSiteScheduler");
        Intent bcastIntent = new Intent(cntxt, BeaconCheckLostAlarmReceiver.class);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            bcastIntent =  new Intent(cntxt, WakeUpReceiver.class).setAction("beacon_check_lost");
        }
        this.context = cntxt.getApplicationContext();
        pendingIntent = PendingIntent.getBroadcast(cntxt, 1,
                bcastIntent,
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager =  (AlarmManager)cntxt.getSystemService(Context.ALARM_SERVICE);
    }
}
