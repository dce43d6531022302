/*
 * Tests firmware updates through DfuServiceManager. Before each test, NAOMelteRaService is
 * registered as a native client, and a dynamic proxy records every MelteRaServiceListener call as
 * its method name plus its arguments. Each update first configures beacon 10+i through the
 * service, then asks the manager to update that beacon's MAC. The manager starts one of five DFU
 * service classes for each update and refuses a sixth. Progress, completion and abort arrive as
 * local broadcasts, as the Nordic library sends them. An update that ends in completion, abort or
 * error frees its class for the next update.
 */
package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naosdk.fota.Beacon;
import com.telmeno.naosdk.fota.service.NAOMelteRaService;
import com.telmeno.naosdk.gatt.DfuService;
import com.telmeno.naosdk.gatt.DfuService1;
import com.telmeno.naosdk.gatt.DfuService2;
import com.telmeno.naosdk.gatt.DfuService3;
import com.telmeno.naosdk.gatt.DfuService4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Beacon firmware update: a mission's DFU request runs Nordic's DFU service on one of five classes. */
@RunWith(RobolectricTestRunner.class)
public class DfuServiceManagerTest {

    /**
     * Holds entries such as "onBeaconStateChanged[15, ERRORED]": the method name followed by
     * Arrays.toString of its arguments.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private NAOMelteRaService service;

    @Before
    public void registerTheClient() {
        AppTestSupport.hostLikeAPhone();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NAOMelteRaService.class).create().get();
        // The client must be registered before the binder's observer is added and before any
        // update is requested.
        service.resgisterNativeClient(Robolectric.buildActivity(Activity.class).get(), "NAOLogger_test", "token", 1, "url", null);
        // The observer records what the beacon screens receive.
        ((NAOMelteRaService.BeaconConfigBinder) service.onBind(null)).addObserver((NAOMelteRaService.MelteRaServiceListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NAOMelteRaService.MelteRaServiceListener.class},
                        (proxy, method, args) -> events.add(method.getName() + Arrays.toString(args))));
    }

    @Test
    public void updateRunsOnAFreeServiceReportsProgressAndEndsAndASixthIsRefused() throws Exception {
        // Only the path string is passed along; no file is created for this test.
        String zip = new File(app.getCacheDir(), "firmware.zip").getPath();
        // The expected order in which the five service classes are assigned while none of them is
        // free again.
        Class<?>[] classes = {DfuService.class, DfuService1.class, DfuService2.class, DfuService3.class, DfuService4.class};
        // Each update must start the next class, with that beacon's MAC and the zip path as the
        // library's extras.
        for (int i = 0; i < 5; i++) {
            update(i, zip);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(classes[i].getName(), started.getComponent().getClassName());
            assertEquals(mac(i), started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            assertEquals(zip, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        }
        // All five classes are busy, so no service starts and beacon 15 (10+5) is reported as
        // ERRORED.
        update(5, zip);
        assertNull(shadowOf(app).getNextStartedService());
        awaitEvent("onBeaconStateChanged[15, ERRORED]");

        // Progress and completion as the library's services broadcast them: 42 %, part 1 of 2, then done.
        send(mac(0), 42, 1, 2);
        // The progress sent as (42 %, part 1, of 2) for mac(0) arrives as beacon 10 with arguments
        // part, total, percent: [10, 1, 2, 42].
        awaitEvent("onBeaconDfuProgress[10, 1, 2, 42]");
        for (int i = 0; i < 5; i++) {
            // Completion for each MAC must turn the matching beacon, 10 to 14, to PROCESSED.
            send(mac(i), DfuBaseService.PROGRESS_COMPLETED, 0, 0);
            awaitEvent("onBeaconStateChanged[" + (10 + i) + ", PROCESSED]");
        }
    }

    @Test
    public void anAbortAndAMissingZipEndAsErrorsAndFreeTheirService() throws Exception {
        // Records the action of each broadcast sent to the library, to check that an abort request
        // goes out.
        List<Integer> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        update(0, "firmware.zip");
        // Removes the started intent from the queue so that later reads see only new starts.
        shadowOf(app).getNextStartedService();
        DfuServiceManager.getInstance().abortExecution(mac(0));
        AppTestSupport.settle(50);
        // The abort must be broadcast exactly once as ACTION_ABORT.
        assertEquals(Arrays.asList(DfuBaseService.ACTION_ABORT), actions);
        // The library's report of the abort is what turns beacon 10 to ERRORED.
        send(mac(0), DfuBaseService.PROGRESS_ABORTED, 0, 0);
        awaitEvent("onBeaconStateChanged[10, ERRORED]");

        // The aborted update's service is free again; the library's service finds no firmware file.
        update(1, new File(app.getCacheDir(), "missing.zip").getPath());
        Intent started = shadowOf(app).getNextStartedService();
        // The first class is free again after the abort, so the next update is assigned to it.
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        // Actually runs the library's service on the missing file, so the error comes from the
        // library itself.
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
        awaitEvent("onBeaconStateChanged[11, ERRORED]");
        update(2, "unused.zip");
        // The failed update freed DfuService again.
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Aborts the last update so no DFU run stays assigned when the test ends.
        DfuServiceManager.getInstance().abortExecution(mac(2));
    }

    /**
     * Gives one MAC per beacon index, from 00 to 09 in the last byte.
     */
    private static String mac(int i) {
        return "C0:FF:EE:00:00:0" + i;
    }

    /** A mission configures beacon 10+i, whose firmware update NAOMelteRaService then hands to the manager. */
    private void update(int i, String zip) {
        // Beacon 10+i must be known to the service before its update; the manager's events refer
        // to that id.
        service.synchronizeConfiguration(new Beacon(10 + i, mac(i), 0, "b" + i, 0), null, null, false);
        DfuServiceManager manager = DfuServiceManager.getInstance();
        // The manager is a singleton; each update sets the context and registers the progress
        // listener again before the firmware request.
        manager.setContext(app);
        manager.registerProgressListener();
        manager.updateZipFirmware(mac(i), "b" + i, zip);
    }

    private void send(String mac, int percent, int part, int parts) {
        // Sends the same local broadcast the library sends: the MAC, the percent as EXTRA_DATA,
        // the current part and the total parts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac).putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, part).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, parts));
    }

    /**
     * Polls at most 5000 ms in 50 ms steps; on failure, the message lists every event recorded.
     */
    private void awaitEvent(String event) throws InterruptedException {
        for (int waited = 0; !events.contains(event) && waited < 5000; waited += 50) {
            AppTestSupport.settle(50);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }
}
