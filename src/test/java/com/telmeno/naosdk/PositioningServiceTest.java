/*
 * Connects the SDK's NAOLocationHandle to a real MyNaoService through Robolectric's bind-service
 * shadow, waits for the service and for the OS-location sensor's handler, starts the handle and
 * then simulates GPS locations until the listener receives a fix. The listener only records fixes
 * and statuses. The first fix must keep the input's latitude, longitude and accuracy, must carry
 * the provider NAOSDK, and must come with the status NAO_FIX_AVAILABLE.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;
import com.telmeno.sensors.OSLocSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Positioning: the SDK's location service, started through its handle, turns sensor input into fixes. */
@RunWith(RobolectricTestRunner.class)
public class PositioningServiceTest {

    @Test
    public void osLocationReachesTheLocationListenerAsAFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting location permissions lets the OS-location sensor ask for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // The host's part: binding MyNaoService hands out the service's own binder.
        IBinder binder = Robolectric.buildService(MyNaoService.class).create().get().onBind(new Intent(app, MyNaoService.class));
        // Any bind to MyNaoService now gets this binder, so the handle talks to the service object
        // built just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyNaoService.class), binder);

        final List<Location> fixes = new ArrayList<>();
        final List<TNAOFIXSTATUS> statuses = new ArrayList<>();
        NAOLocationHandle handle = new NAOLocationHandle(app, MyNaoService.class, "NAOLogger_site-key", new NAOLocationListener() {
            @Override public void onLocationChanged(Location location) { fixes.add(location); }
            @Override public void onLocationStatusChanged(TNAOFIXSTATUS status) { statuses.add(status); }
            @Override public void onEnterSite(String siteName) { }
            @Override public void onExitSite(String siteName) { }
            @Override public void onError(NAOERRORCODE errorCode, String message) { }
        }, BackgroundTestSupport.sensors());
        assertTrue(com.telmeno.naologger.AppTestSupport.awaitSdkService(30000)); // before start()
        // The OS-location sensor drops a start sent before its worker thread has made its handler (OSLocSensor.run),
        // as the other sensors do; under load that thread comes late, so the host waits for it too.
        Field handler = OSLocSensor.class.getDeclaredField("messageHandler");
        // messageHandler is a private static field, so it is made accessible and read with a null
        // instance.
        handler.setAccessible(true);
        assertTrue(com.telmeno.naologger.AppTestSupport.await(() -> {
            try { return handler.get(null) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }, 30000));
        // start must report success before any location is sent.
        assertTrue(handle.start());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location input = new Location(LocationManager.GPS_PROVIDER);
        input.setLatitude(48.8566);
        input.setLongitude(2.3522);
        input.setAltitude(35);
        input.setAccuracy(6);
        input.setTime(System.currentTimeMillis());
        input.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The location is resent every 50 ms for up to 30 s, because one sent before the sensor
        // registers for updates would be lost; idling the main looper delivers each one.
        long deadline = System.currentTimeMillis() + 30000;
        while (fixes.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(locationManager).simulateLocation(input);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertFalse("no fix reached the listener", fixes.isEmpty());
        Location fix = fixes.get(0);
        assertEquals(48.8566, fix.getLatitude(), 1e-6);
        assertEquals(2.3522, fix.getLongitude(), 1e-6);
        // Accuracy may drift by at most 0.25 m from the input's 6 m.
        assertEquals(6, fix.getAccuracy(), 0.25);
        assertEquals("NAOSDK", fix.getProvider());
        assertEquals(TNAOFIXSTATUS.NAO_FIX_AVAILABLE, statuses.get(0));
        // Stops the handle so positioning does not continue beyond the test.
        handle.stop();
    }
}
