package com.telmeno.naosdk.controllers;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.KEY;
import static com.telmeno.naosdk.controllers.BackgroundTestSupport.Notifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.telmeno.models.BeaconAreaStateStore;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** On-site wake-up: the background BLE scan of a site's beacons, the region enter and exit, the notices. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location",
        shadows = {PlayServicesHost.Fused.class, PlayServicesHost.Geofencing.class})
public class OnSiteWakeUpTest extends BackgroundTestSupport.FreshProcessAfter {

    // The SDK holds wake-up listeners by weak reference: the test holds its own.
    final List<String> events = new CopyOnWriteArrayList<>();
    final BeaconScanListener listener = BackgroundTestSupport.wakeUpListener(events);

    @Test
    public void aSiteBeaconHeardInTheBackgroundWakesTheAppUpAndTheLostAlarmRaisesTheExit() throws Exception {
        Application app = BackgroundTestSupport.syncSite();
        final List<TNAOWAKEUP_REGISTER_STATUS> statuses = new ArrayList<>();
        NAOServicesConfig.enableOnSiteWakeUp(app, KEY, Notifier.class, (status, message) -> statuses.add(status));
        PlayServicesHost.answerLocation(43.29601, 5.37005);
        AppTestSupport.settle(500);
        assertEquals(List.of(TNAOWAKEUP_REGISTER_STATUS.REGISTERED), statuses);
        assertTrue(PlayServicesHost.geofenceIds().contains("101"));

        new BackgroundScanController(app).addWakeUpListener(listener);

        // Bluetooth's part: the background scan's PendingIntent brings a result of the site's beacon BSP-0001.
        ScanResult beacon = BackgroundTestSupport.iBeacon("C0:00:00:01:00:01", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent()
                .send(app, 0, new Intent()
                        .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(beacon))));
        AppTestSupport.settle(500);
        assertTrue(BackgroundScanController.isInsideBeaconRegion(app));
        // The coverage check that the enter started hears the beacon through the SDK's own BLE sensor.
        BackgroundTestSupport.hear(() -> Notifier.heard.contains("enter beacon area"), beacon);
        assertEquals(List.of("enter beacon area"), Notifier.heard);
        assertEquals(List.of("result", "enter region", "enter coverage"), events);

        // The beacon stays unheard for longer than the exit time (90 s) when the exit-check alarm goes off.
        new BeaconAreaStateStore(app).setBeaconTimestamp(BackgroundTestSupport.SITE_UUID, System.currentTimeMillis() - 91000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppTestSupport.settle(500);
        assertFalse(BackgroundScanController.isInsideBeaconRegion(app));
        assertEquals("exit region", events.get(events.size() - 1));
        // Enabled again out there, the wake-up registers and reports no enter, as nothing is heard.
        Notifier.heard.clear();
        NAOServicesConfig.enableOnSiteWakeUp(app, KEY, Notifier.class, (status, message) -> statuses.add(status));
        PlayServicesHost.answerLocation(43.29601, 5.37005);
        assertTrue(AppTestSupport.await(() -> statuses.size() == 2, 20000));
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.REGISTERED, statuses.get(1));
        assertEquals(List.of(), Notifier.heard);

        // The site's beacon BSP-0002 heard again after that exit is reported as from a fresh state: the coverage check
        // that the exit started and a coverage service started now each hear the enter, and the service stops.
        ServiceController<AndroidCoverageService> service = Robolectric.buildService(AndroidCoverageService.class).create().startCommand(0, 1);
        AppTestSupport.settle(300);
        BackgroundTestSupport.hear(() -> Notifier.heard.size() == 2, BackgroundTestSupport.iBeacon("C0:00:00:01:00:02", 2));
        assertEquals(List.of("enter beacon area", "enter beacon area"), Notifier.heard);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A reboot: Play services' geofences are gone, the wake-up preference stays, and Android sends BOOT_COMPLETED.
        PlayServicesHost.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.settle(300);
        PlayServicesHost.answerLocation(43.29601, 5.37005);
        AppTestSupport.settle(500);
        assertEquals(List.of("101", "sites_metacircle"), PlayServicesHost.geofenceIds());

        NAOServicesConfig.disableOnSiteWakeUp(app, KEY, null);
        assertFalse(NAOServicesConfig.isWakeUpNotifierRegistered(app));
        assertTrue(PlayServicesHost.geofenceIds().isEmpty());
    }
}
