/*
 * Tests AndroidCoverageService, the foreground service that background scanning starts.
 * Robolectric only records started services, so each test finds the recorded intent and builds the
 * service from it. Two paths are covered: a synchronized site whose beacon is heard through the
 * SDK's BLE sensor, which gives an enter notice, an "enter coverage" listener event and a
 * self-stop; and a pending exit check with nothing heard, which gives both exit notices.
 * Notifier.heard and the listener's events record what the app would receive.
 */
package com.telmeno.naosdk.controllers;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.KEY;
import static com.telmeno.naosdk.controllers.BackgroundTestSupport.Notifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telmeno.models.BeaconScanListener;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The background coverage service: it registers a coverage client with the core and reports to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location",
        shadows = {PlayServicesHost.Fused.class, PlayServicesHost.Geofencing.class})
public class AndroidCoverageServiceTest extends BackgroundTestSupport.FreshProcessAfter {

    // Written from the listener's callbacks, which may run off the test thread.
    final List<String> events = new CopyOnWriteArrayList<>();
    // Kept in a field for the test's whole run, so the registered wake-up listener stays
    // reachable.
    final BeaconScanListener listener = BackgroundTestSupport.wakeUpListener(events);

    @Test
    public void aSiteBeaconHeardByTheCoverageClientIsReportedAndTheServiceStops() throws Exception {
        Application app = BackgroundTestSupport.syncSite();
        NAOServicesConfig.enableOnSiteWakeUp(app, KEY, Notifier.class, null);
        PlayServicesHost.answerLocation(43.29601, 5.37005);
        new BackgroundScanController(app).addWakeUpListener(listener);

        // Only asks for the service to start; Robolectric queues the intent without creating the
        // service.
        BackgroundScanController.startCoverage(app, false);
        // Builds the service from the queued intent that startCoverage produced and delivers a
        // start command with id 1.
        ServiceController<AndroidCoverageService> service = Robolectric.buildService(AndroidCoverageService.class,
                startedCoverageService(app)).create().startCommand(0, 1);
        // A coverage run must go to the foreground, so a notification has to be posted.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        BackgroundTestSupport.hear(() -> Notifier.heard.contains("enter beacon area"),
                BackgroundTestSupport.iBeacon("C0:00:00:01:00:02", 2));
        assertEquals(List.of("enter beacon area"), Notifier.heard);
        // wakeUpListener maps onScanStarted to "enter coverage", so exactly one start callback
        // arrived.
        assertEquals(List.of("enter coverage"), events);
        // Advances the main looper by one second so that the service's stop after the report can
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anExitCheckOutsideEveryAreaReportsTheExit() throws Exception {
        // No syncSite here: there is no cloud and no synchronized site, only the reset process
        // state.
        Application app = RuntimeEnvironment.getApplication();
        BackgroundTestSupport.freshProcess();
        NAOServicesConfig.enableOnSiteWakeUp(app, KEY, Notifier.class, null);
        new BackgroundScanController(app).addWakeUpListener(listener);

        // With an exit pending, the started service runs an exit check, and no beacon is pushed to
        // it.
        BackgroundScanController.setExitPending(app, true);
        Robolectric.buildService(AndroidCoverageService.class, startedCoverageService(app)).create().startCommand(0, 1);
        // Waits at most 20 × 50 ms for both notices.
        for (int i = 0; i < 20 && Notifier.heard.size() < 2; i++) {
            AppTestSupport.settle(50);
        }
        assertEquals(List.of("exit beacon area", "exit coverage"), Notifier.heard);
        // wakeUpListener maps onBeaconsChanged to "exit coverage".
        assertEquals(List.of("exit coverage"), events);
    }

    // Drains the queue of started services until it finds the coverage service's intent, skipping
    // any other service the SDK started first; if none is queued, getNextStartedService returns
    // null and getComponent throws.
    private static Intent startedCoverageService(Application app) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AndroidCoverageService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
