package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.telmeno.models.BeaconCheckLostAlarmReceiver;
import com.telmeno.models.BeaconScanListener;
import com.telmeno.models.CheckExitScheduler;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Test support of the background jobs: site 101 synchronized by the SDK, its beacons heard, a wake-up notifier. */
public final class BackgroundTestSupport {
    /** A service key of site 101 as the logger passes it to the SDK. */
    public static final String KEY = "NAOLogger_svc-harbour-prod-7f3a";
    /** The iBeacon UUID of site 101's beacons. */
    public static final String SITE_UUID = "504F4C45535441520000000000000000";

    private BackgroundTestSupport() { }

    /** What an app using the SDK hands in: the class that hears the wake-up notices. */
    public static class Notifier extends NAOWakeUpNotifier {
        public static final List<String> heard = new CopyOnWriteArrayList<>();

        @Override public void onEnterBeaconArea() { heard.add("enter beacon area"); }
        @Override public void onExitBeaconArea() { heard.add("exit beacon area"); }
        @Override public void onExitCoverage() { heard.add("exit coverage"); }
        @Override public void onEnterGPSArea() { heard.add("enter GPS area"); }
        @Override public void onExitGPSArea() { heard.add("exit GPS area"); }
    }

    /**
     * The phone, the cloud and the SDK's service as a fresh process has them (a service bound by an earlier test is
     * let go), then site 101's app file synchronized through a handle, as an app does before it uses the SDK. Returns
     * the test's application.
     */
    public static Application syncSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        NAOServicesConfig.setRootURL(AppTestSupport.startCloud());
        AppTestSupport.hostLikeAPhone();
        NAOLocationHandle handle = new NAOLocationHandle(app, MyNaoService.class, KEY, new NAOLocationListener() {
            @Override public void onLocationChanged(Location location) { }
            @Override public void onLocationStatusChanged(TNAOFIXSTATUS status) { }
            @Override public void onEnterSite(String siteName) { }
            @Override public void onExitSite(String siteName) { }
            @Override public void onError(NAOERRORCODE errorCode, String message) { }
        }, sensors());
        assertTrue(AppTestSupport.awaitSdkService(30000)); // before the handle's sync
        final List<String> sync = new CopyOnWriteArrayList<>();
        handle.synchronizeData(new NAOSyncListener() {
            @Override public void onSynchronizationSuccess() { sync.add("ok"); }
            @Override public void onSynchronizationFailure(NAOERRORCODE errorCode, String message) { sync.add(message); }
        });
        for (int i = 0; i < 100 && sync.isEmpty(); i++) {
            AppTestSupport.settle(50);
        }
        assertEquals(List.of("ok"), sync);
        return app;
    }

    /**
     * The SDK's process-wide state as a new process starts with it: no bound service, no wake-up listeners, no exit
     * scheduler or region trackers kept from an earlier test's application, nothing asked of Play services. Tests call
     * it before and after they run.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        Notifier.heard.clear();
        BackgroundScanController.listeners.clear();
        clear(NaoServiceManager.class, "instance", "connected");
        clear(CheckExitScheduler.class, "instance", "stateReceiver");
        clear(WakeUpReceiver.class, "beaconExitTracker", "exitJobScheduler", "regionManager");
        clear(BeaconCheckLostAlarmReceiver.class, "lostChecker", "alarmScheduler", "controller");
        PlayServicesHost.reset();
    }

    /** A test class whose tests each leave the SDK's process-wide state as a new process has it (freshProcess). */
    public abstract static class FreshProcessAfter {
        @After
        public void leaveNoProcessState() throws Exception {
            freshProcess();
        }
    }

    private static void clear(Class<?> type, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** A wake-up listener (BackgroundScanController.addWakeUpListener) that adds what each call tells to events. */
    public static BeaconScanListener wakeUpListener(List<String> events) {
        return new BeaconScanListener() {
            @Override public void onScanStarted() { events.add("enter coverage"); }
            @Override public void onScanError() { events.add("exit region"); }
            @Override public void onScanStopped() { events.add("enter region"); }
            @Override public void onBeaconsChanged() { events.add("exit coverage"); }
            @Override public void onScanResult2(ScanResult result) { events.add("result"); }
        };
    }

    public static NAOSensorsListener sensors() {
        return new NAOSensorsListener() {
            @Override public void requiresBLEOn() { }
            @Override public void requiresWifiOn() { }
            @Override public void requiresLocationOn() { }
            @Override public void requiresCompassCalibration() { }
            @Override public void onBleError(int errorCode) { }
        };
    }

    /** A scan result of an iBeacon of site 101's UUID, as the Bluetooth stack reports it. */
    public static ScanResult iBeacon(String mac, int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(SITE_UUID.substring(2 * i, 2 * i + 2), 16);
        }
        record[26] = 1;
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record),
                -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The scans of the SDK's BLE sensor hear the results together, once a push period (the clock moves on), until the
     * condition holds (at most 10 periods). Each period's push holds all of its results and has been handled before the
     * condition is read: the sensor's threads and MainView's background thread are waited for, as a loaded machine may
     * run them late.
     */
    public static void hear(java.util.function.BooleanSupplier until, ScanResult... results) throws InterruptedException {
        for (int i = 0; i < 10 && !until.getAsBoolean(); i++) {
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                for (ScanResult result : results) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            idleThreads("Scan result thread");
            ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
            idleThreads("BL_Thread");
            AppTestSupport.settle(300);
            idleThreads("BackgroundHandlerThread");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs what the loopers of the live threads with this name have due, on those threads, and waits for it. */
    private static void idleThreads(String name) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(name) && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }
}
