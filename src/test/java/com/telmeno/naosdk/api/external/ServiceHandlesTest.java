/*
 * Runs a geofencing handle and a beacon proximity handle side by side against synchronized site
 * 101, with MyNaoService as their service. Each listener callback appends a tagged string, so the
 * assertions check both order and content. Beacons are heard only through
 * BackgroundTestSupport.hear, which pushes scan results into the scan callbacks that the handles'
 * start calls register. Hearing the first beacon and then only the second should give an enter and
 * then an exit of zone 601.
 */
package com.telmeno.naosdk.api.external;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's service handles: each started handle gives its listener what the core computes from the sensors. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlesTest extends BackgroundTestSupport.FreshProcessAfter {

    @Test
    public void theGeofencingAndProximityHandlesReportTheZonesAndBeaconsOfTheSite() throws Exception {
        Application app = BackgroundTestSupport.syncSite();
        final List<String> zones = new CopyOnWriteArrayList<>();
        final List<String> ranges = new CopyOnWriteArrayList<>();
        // One local class implements both listener interfaces, so a single object collects
        // geofence enters and exits, alerts and errors into zones.
        class Zones implements NAOGeofencingListener, NAOGeofenceListener {
            @Override public void onEnterGeofence(int regionId, String regionName) { zones.add("enter " + regionId + " " + regionName); }
            @Override public void onExitGeofence(int regionId, String regionName) { zones.add("exit " + regionId + " " + regionName); }
            @Override public void onFireNaoAlert(NaoAlert alert) { zones.add("alert " + alert.getName()); }
            @Override public void onError(NAOERRORCODE errorCode, String message) { zones.add("error " + message); }
        }
        NAOGeofencingHandle geofencing = new NAOGeofencingHandle(app, MyNaoService.class, KEY, new Zones(), BackgroundTestSupport.sensors());
        NAOBeaconProximityHandle proximity = new NAOBeaconProximityHandle(app, MyNaoService.class, KEY, new NAOBeaconProximityListener() {
            @Override public void onBeaconRange(int range, String beaconId) { ranges.add(range + " " + beaconId); }
            @Override public void onProximityChange(TBEACONSTATE state, String beaconId) { ranges.add(state + " " + beaconId); }
            @Override public void onError(NAOERRORCODE errorCode, String message) { ranges.add("error " + message); }
        }, BackgroundTestSupport.sensors());
        // Gives the new handles time to reach the SDK service before start is called; both start
        // calls must return true.
        AppTestSupport.settle(100);
        assertTrue(geofencing.start());
        assertTrue(proximity.start());
        // Lets the started handles register their BLE scans; hear delivers results only to scan
        // callbacks that already exist.
        AppTestSupport.settle(300);

        // BSP-0001 hangs in the Lobby zone; BSP-0002 in none.
        BackgroundTestSupport.hear(() -> !zones.isEmpty(), BackgroundTestSupport.iBeacon("C0:00:00:01:00:01", 1));
        // Exactly one enter: a second enter or an error entry would fail this equality.
        assertEquals(List.of("enter 601 Lobby"), zones);
        // The range callback reports the RSSI of -60 that iBeacon puts into every scan result,
        // together with the beacon's MAC.
        assertEquals("-60 C0:00:00:01:00:01", ranges.get(0));
        // The geofence data is looked up by the region id that the enter reported, and its
        // category comes from the synchronized site.
        assertEquals("entrance", geofencing.getGeofenceData(601).getCategory());
        // Only the second beacon is heard now; the loop stops once a second zone entry exists.
        BackgroundTestSupport.hear(() -> zones.size() > 1, BackgroundTestSupport.iBeacon("C0:00:00:01:00:02", 2));
        assertEquals(List.of("enter 601 Lobby", "exit 601 Lobby"), zones);
        // Takes the last range entry, because earlier reports for the first beacon stay in the
        // list.
        assertEquals("-60 C0:00:00:01:00:02", ranges.get(ranges.size() - 1));
    }
}
