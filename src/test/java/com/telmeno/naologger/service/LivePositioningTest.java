package com.telmeno.naologger.service;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import app.auth.WifiLocationProvider;
import app.beacon.GeoPoint;
import app.beacon.PositionFix;
import app.listener.NaoServiceListener;
import app.json.StoragePaths;
import app.res.IdRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Live positioning: on an open site the SDK turns the site's beacons into fixes that the service hands to
 * MainController and the map's location layer; Bluetooth going off and on; the sensors dialog; the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePositioningTest {

    @After
    public void leaveNoProcessState() throws Exception {
        // The service this test's screens bound goes while the SDK's service is still there: the sensors-off order
        // that release() queues would otherwise wait for the next test's SDK service and keep its BLE sensor off.
        for (int i = 0; i < 100 && NaoServiceController.getInstance() != null; i++) NaoServiceController.release();
        AppTestSupport.settle(300);
        BackgroundTestSupport.freshProcess();
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
    }

    @Test
    public void siteBeaconsHeardPutTheLocationOnTheMap() throws Exception {
        BackgroundTestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Demo");
        final NaoServiceController service = NaoServiceController.getInstance();
        // Android's part for the foreground service that MainView started.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());

        // BSP-0001 (5.3699, 43.296) and BSP-0002 (5.3702, 43.296), beacons.json's MACs, heard alike: the fix lies
        // halfway, and the location layer puts it where the floor plan shows that point.
        hear(() -> service.getLocation() != null && Math.abs(service.getLocation().getLongitude() - 5.37005) < 1e-7,
                beacon("C0:00:00:01:00:01", 1), beacon("C0:00:00:01:00:02", 2));
        PositionFix fix = service.getLocation();
        assertEquals(5.37005, fix.getLongitude(), 1e-7);
        assertEquals(43.296, fix.getLatitude(), 1e-7);
        float[] at = main.getMapViewInstance().getCurrentBaseLayer().toScreen(new GeoPoint(5.37005, 43.296, 0));
        assertEquals(102.04, at[0], 0.01); // the plan is 200 x 120 px over 5.3698..5.37029 and 43.29612..43.2959
        assertEquals(65.45, at[1], 0.01);
        assertEquals(at[0], fix.getNaoPosX(), 0.01);
        assertEquals(at[1], fix.getNaoPosY(), 0.01);
        assertEquals(TNAOFIXSTATUS.NAO_FIX_AVAILABLE, main.getController().getDataManager().getFixStatus());
        String text = notificationText(app);
        assertTrue(text, text.contains("lat: 43.296") && text.contains("lon: 5.3700"));

        // The sensors dialog shows the states the SDK keeps: BLE running, no pressure sensor.
        NavigationView drawer = main.findViewById(IdRes.navigation_view);
        drawer.getMenu().performIdentifierAction(IdRes.menu_sensors, 0);
        ShadowLooper.idleMainLooper();
        Dialog sensors = ShadowDialog.getLatestDialog();
        assertTrue(sensors.findViewById(IdRes.ble_available).isSelected());
        assertTrue(sensors.findViewById(IdRes.ble_running).isSelected());
        assertFalse(sensors.findViewById(IdRes.pressure_available).isSelected());
        sensors.dismiss();

        // Bluetooth goes off: the system drops the scans and the app asks for Bluetooth.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) scanner.stopScan(callback);
        bluetooth(BluetoothAdapter.STATE_OFF);
        Dialog ble = ShadowDialog.getLatestDialog();
        assertTrue(ble.isShowing());
        assertEquals("Please turn BLE on.", ((TextView) ble.findViewById(android.R.id.message)).getText().toString());
        assertTrue(main.findViewById(IdRes.enable_ble_button).isShown());
        // It comes back: the panel goes, the banner says so and BSP-0003 (5.37005, 43.29605) heard alone moves the fix to it.
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        bluetooth(BluetoothAdapter.STATE_ON);
        AppTestSupport.settle(500);
        assertFalse(main.findViewById(IdRes.enable_ble_button).isShown());
        assertEquals("Bluetooth is back on", ((TextView) main.findViewById(IdRes.banner_title)).getText().toString());
        hear(() -> service.getLocation().getLatitude() > 43.29601, beacon("C0:00:00:01:00:03", 3));
        assertEquals(43.29605, service.getLocation().getLatitude(), 1e-7);
        assertEquals(5.37005, service.getLocation().getLongitude(), 1e-7);

        // Off again, then on while MainView is paused (its own Enable BLE prompt, or Settings): the panel goes on resume.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertTrue(main.findViewById(IdRes.enable_ble_button).isShown());
        AppTestSupport.mainView.pause();
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        bluetooth(BluetoothAdapter.STATE_ON);
        AppTestSupport.mainView.resume();
        assertFalse(main.findViewById(IdRes.enable_ble_button).isShown());
    }

    @Test
    public void locationOffAndFixStatusesShowTheirMessages() throws Exception {
        BackgroundTestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Demo");
        // The SDK can't scan with location off and asks for it; once it is on, positioning runs.
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals("Please turn location on.", ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final NaoServiceController service = NaoServiceController.getInstance();
        hear(() -> service.getLocation() != null, beacon("C0:00:00:01:00:03", 3));
        assertEquals(43.29605, service.getLocation().getLatitude(), 1e-7);

        // Each fix status the location handle reports reaches the map and the fix flag, with its message.
        Object[][] statuses = {
                {TNAOFIXSTATUS.NAO_TEMPORARY_UNAVAILABLE, false, "Location temporarily unavailable"},
                {TNAOFIXSTATUS.NAO_COARSE_LOCATION, true, null},
                {TNAOFIXSTATUS.NAO_OUT_OF_SERVICE, false, "Location service out of service"},
                {TNAOFIXSTATUS.NAO_FIX_AVAILABLE, true, null}};
        for (Object[] status : statuses) {
            ShadowToast.reset();
            service.onLocationStatusChanged((TNAOFIXSTATUS) status[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(status[0], main.getController().getDataManager().getFixStatus());
            assertEquals(status[0].toString(), status[1], FilterSettings.getInstance().fixAvailable);
            assertEquals(status[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSiteOpenedAgainFromTheListPositionsAgain() throws Exception {
        BackgroundTestSupport.freshProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppTestSupport.signIn();
        SiteSelectionView sites = AppTestSupport.openSiteSelection();
        AppTestSupport.openMainView(sites, 1, "Harbour production", "Demo").getController().exitToMenu();
        // Leaving switched the sensors off; the site opened again from the list turns them back on.
        AppTestSupport.mainView.pause().stop().destroy();
        shadowOf(sites).callOnActivityResult(1, 2, null);
        AppTestSupport.siteSelection.restart().resume();
        AppTestSupport.openMainView(sites, 1, "Harbour production", "Demo");
        final NaoServiceController service = NaoServiceController.getInstance();
        hear(() -> service.getLocation() != null, beacon("C0:00:00:01:00:03", 3));
        assertEquals(43.29605, service.getLocation().getLatitude(), 1e-7);
    }

    @Test
    public void wifiOffOnAWifiSiteAsksForWifi() throws Exception {
        BackgroundTestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppTestSupport.openMainView(0, "Depot production", "Evaluation");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The site positions with Wi-Fi: once in the foreground, the service's logger names it to the SDK, which asks.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        AppTestSupport.settle(500);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals("Please turn Wifi on.", ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void latitudeAndLongitudeKeepTheirPlacesFromFixToFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Object> heard = new CopyOnWriteArrayList<>();
        NaoServiceListener listener = (NaoServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NaoServiceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPositionChanged")) heard.add(args[0]);
                    return null;
                });
        // The SDK's fixes as the location handle hands them to the service: the second updates the first in place.
        NaoServiceController service = Robolectric.buildService(NaoServiceController.class).create().get();
        service.setListener(listener);
        service.onLocationChanged(location(43.296, 5.3699));
        service.onLocationChanged(location(43.29605, 5.3702));
        assertEquals(43.29605, service.getLocation().getLatitude(), 1e-9);
        assertEquals(5.3702, service.getLocation().getLongitude(), 1e-9);

        // The network location feed (tcp endpoint of the server setting) sends two records of this device.
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        StoragePaths.initialize(app);
        try (ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppTestSupport.pointAppAt("http://localhost/, tcp://localhost:" + feed.getLocalPort());
            String mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            WifiLocationProvider.getInstance().setContext(app);
            WifiLocationProvider.getInstance().requestLocation(listener);
            try (Socket poller = feed.accept()) {
                OutputStream out = poller.getOutputStream();
                for (String at : new String[] {"\"longitude\":5.3699,\"latitude\":43.296", "\"longitude\":5.3702,\"latitude\":43.29605"}) {
                    out.write(("{\"priority\":1700000000,\"settings\":{" + at + ",\"accuracy\":3,\"options\":{\"mac\":\""
                            + mac + "\"}}}\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
                assertTrue(AppTestSupport.await(() -> heard.size() == 4, 5000));
            }
        }
        PositionFix fix = WifiLocationProvider.getInstance().getLocation();
        assertEquals(43.29605, fix.getLatitude(), 1e-9);
        assertEquals(5.3702, fix.getLongitude(), 1e-9);
        // The provider keeps its poller for the process: let it go, as a new process starts without one.
        WifiLocationProvider.getInstance().reset();
        ReflectionHelpers.<Thread>getField(WifiLocationProvider.getInstance(), "worker").interrupt();
        ReflectionHelpers.setField(WifiLocationProvider.getInstance(), "worker", null);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("NAOSDK");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setExtras(new Bundle());
        return location;
    }

    private static void bluetooth(int state) throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON
                || state == BluetoothAdapter.STATE_TURNING_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppTestSupport.settle(100);
    }

    private static String notificationText(Context context) {
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123);
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    private static ScanResult beacon(String mac, int minor) {
        return BackgroundTestSupport.iBeacon(mac, minor);
    }
}
