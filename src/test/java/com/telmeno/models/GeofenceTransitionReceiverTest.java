/*
 * Drives the on-site wake-up under Robolectric, with Play services' fused location and geofencing
 * handled by the PlayServicesHost shadows. A synced site and an answered location give two
 * registered geofences: the site's and a meta circle. Crossing them posts transition intents. The
 * test then finds the started AndroidGeofencingService, runs its start command, and checks the
 * inside flag and the notifier's log. Leaving the meta circle must make the SDK ask for the
 * location again and register a second time.
 */
package com.telmeno.models;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.KEY;
import static com.telmeno.naosdk.controllers.BackgroundTestSupport.Notifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;
import com.telmeno.naosdk.controllers.PlayServicesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** OS geofences of the wake-up: Play services' transition intent reaches the geofencing service. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location",
        shadows = {PlayServicesHost.Fused.class, PlayServicesHost.Geofencing.class})
public class GeofenceTransitionReceiverTest extends BackgroundTestSupport.FreshProcessAfter {

    @Test
    public void siteGeofenceTransitionsReachTheNotifierAndTheMetaCircleExitRegistersTheGeofencesAgain() throws Exception {
        Application app = BackgroundTestSupport.syncSite();
        NAOServicesConfig.enableOnSiteWakeUp(app, KEY, Notifier.class, null);
        PlayServicesHost.answerLocation(43.2, 5.3);
        AppTestSupport.settle(300);
        // List equality depends on order, so the site's ID must come before the circle's.
        assertEquals(List.of("101", "sites_metacircle"), PlayServicesHost.geofenceIds());

        PlayServicesHost.crossGeofences(app, Geofence.GEOFENCE_TRANSITION_ENTER, "101", "sites_metacircle");
        ServiceController<AndroidGeofencingService> service = startedGeofencingService(app);
        assertTrue(AndroidGeofencingService.isInsideOSGeofence(app));
        // The service must stop itself once it has handled the transition intent.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(List.of("enter GPS area"), Notifier.heard);

        // Leaving the site also leaves the circle around the place the geofences were computed for.
        PlayServicesHost.crossGeofences(app, Geofence.GEOFENCE_TRANSITION_EXIT, "101", "sites_metacircle");
        startedGeofencingService(app);
        assertFalse(AndroidGeofencingService.isInsideOSGeofence(app));
        assertEquals(List.of("enter GPS area", "exit GPS area"), Notifier.heard);
        // The SDK asks Play services where the device is now and registers the geofences computed there.
        for (int i = 0; i < 40 && PlayServicesHost.registrations() < 2; i++) {
            PlayServicesHost.answerLocation(43.5, 5.6);
            AppTestSupport.settle(100);
        }
        assertEquals(2, PlayServicesHost.registrations());
    }

    /** Android's part: the service that the receiver started is created and given its intent. */
    private static ServiceController<AndroidGeofencingService> startedGeofencingService(Application app) throws Exception {
        // Lets the receiver's startService call reach Robolectric's record before the record is
        // read.
        AppTestSupport.settle(100);
        Intent started;
        // Other services may have been started in the meantime; their intents are skipped until
        // the geofencing service's intent turns up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AndroidGeofencingService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the service is built with that
        // intent, created, and given onStartCommand with flags 0 and start ID 1.
        return Robolectric.buildService(AndroidGeofencingService.class, started).create().startCommand(0, 1);
    }
}
