package app.meltera;

import static com.telmeno.naosdk.controllers.BackgroundTestSupport.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.CaptureViewTest;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.QCCaptureView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import app.beacon.Device;
import app.beacon.QcController;
import app.beacon.TrackingRecord;
import app.json.StoragePaths;
import cloud.CloudServer;
import app.res.IdRes;
import app.res.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Quality control of beacon boxes: in the Quality Control mode of a QR configuration, a box label and a
 * device label scanned with QCCaptureView, that device's advertisements checked by the box's QcController, the report
 * uploaded to the cloud's api/v2 beacon_boxes at the next sync; and tag activation of a box of boxes.
 */
@RunWith(RobolectricTestRunner.class)
// QcController is instrumented so that its check delays read Robolectric's clock.
@Config(shadows = CaptureViewTest.PhoneBarcodeDetector.class,
        instrumentedPackages = {"com.google.android.gms.vision", "app.beacon.QcController"})
public class QualityControlTest {

    /** The expected name of a tag of BOX-A: "NAO", its MAC without colons, "+", the box hardware's firmware hash. */
    static final String BSP1 = "C0:00:00:01:00:01", BSP1_NAME = "NAOC00000010001+a1b2c3d4";
    static final String BSP2 = "C0:00:00:01:00:02", BSP3 = "C0:00:00:01:00:03";

    @Test
    public void scannedBoxAndTagCheckedByTheirAdvertisementsReachTheCloud() throws Exception {
        MainView main = openIn("Quality Control");
        ScanController qc = main.getController().getMissionManager();
        assertEquals(3, qc.countBoxes(false));
        assertEquals(0f, qc.getMainProgress(false), 0f);

        // The box: an unknown label first, then BOX-A's (it selects the box), and the run starts.
        assertEquals("Box label not shipped on cloud!", scan(main, "Box", "BOX-Z", "BOX-A"));
        QcController boxA = qc.findBoxByName("BOX-A", true);
        assertEquals(QcController.DeviceRole.TAG, qc.getMode());
        assertTrue(qc.isInSamplingMode());
        assertEquals("Start quality control", ((TextView) main.findViewById(StringRes.activationButton)).getText().toString());
        main.findViewById(StringRes.activationButton).performClick();
        AppTestSupport.settle(300);
        assertTrue(qc.isActive());

        // The sample: BSP-0001 and BSP-0002 by their labels (the MAC); the first says its expected name, the second
        // another one. The cloud is out of reach meanwhile.
        scan(main, "Device", BSP1, BSP2);
        String url = AppTestSupport.cloudUrl;
        CloudServer.stop(url);
        hear(() -> qc.getValidCount(boxA.getLastSeenTime()) == 1 && qc.getErrorCount(boxA.getLastSeenTime()) == 1,
                advertisement(BSP1, BSP1_NAME, false), advertisement(BSP2, "NAOC00000010002+00000000", false));
        Device good = boxA.findDevice(401), bad = boxA.findDevice(402);
        assertEquals(Device.TagStatus.VALID, good.getStatus());
        assertEquals(Device.TagStatus.ERROR, bad.getStatus());
        assertEquals("Bad frame: NAOC00000010002+00000000", bad.getErrorMessage());
        // Every sampled tag has its result: the run ends by itself and says so. Its report could not go, so it stays.
        assertFalse(qc.isActive());
        assertEquals("All selected boxes are done.", String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        AppTestSupport.settle(500);
        File report = new File(StoragePaths.qcReportPath((TrackingRecord) boxA));
        assertTrue(report.exists());

        // The next sync reports the box to the cloud: BSP-0001 controlled, BSP-0002 with its error, BSP-0004 (not
        // sampled) untouched.
        CloudServer.start(AppTestSupport.cloudData, Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        main.findViewById(StringRes.syncButton).performClick();
        android.app.Dialog syncing = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.await(() -> !report.exists() && !syncing.isShowing(), 20000));
        assertTrue(cloudBeacon("BSP-0002"), cloudBeacon("BSP-0002").contains("\"quality_control_error\": \"Bad frame: NAOC00000010002+00000000\""));
        assertTrue(cloudBeacon("BSP-0001"), cloudBeacon("BSP-0001").matches("(?s).*\"quality_control_at\": \"\\d{4}-.*"));
        assertTrue(cloudBeacon("BSP-0001"), cloudBeacon("BSP-0001").contains("\"quality_control_error\": null"));
        assertTrue(cloudBeacon("BSP-0004"), cloudBeacon("BSP-0004").contains("\"quality_control_at\": null"));
    }

    /** J4-CRATE's tags are shipped to the site but are no beacons of its plan: they are checked all the same. */
    @Test
    public void boxWhoseTagsAreNotOnThePlanIsChecked() throws Exception {
        MainView main = openIn("Quality Control");
        ScanController qc = main.getController().getMissionManager();
        scan(main, "Box", "J4-CRATE");
        main.findViewById(StringRes.activationButton).performClick();
        AppTestSupport.settle(300);
        assertTrue(qc.isActive());
        hear(() -> !qc.isActive(), advertisement("D4:4A:00:00:00:11", "NAOD44A00000011+0d1e2f3a", false),
                advertisement("D4:4A:00:00:00:33", "NAOD44A00000033+00000000", false));
        assertFalse(qc.isActive());
        assertTrue(AppTestSupport.await(() -> cloudBeacon("J4-0033").contains("\"quality_control_error\": \"Bad frame: NAOD44A00000033+00000000\""), 10000));
        assertTrue(cloudBeacon("J4-0011"), cloudBeacon("J4-0011").matches("(?s).*\"quality_control_at\": \"\\d{4}-.*"));
        assertTrue(cloudBeacon("J4-0011"), cloudBeacon("J4-0011").contains("\"quality_control_error\": null"));
    }

    /**
     * BOX-B is a listener: its tag's name must carry the box hardware's hash, then after a 70 s delay an iBeacon frame
     * starts a 120 s watch for the gateway's Wi-Fi network "GW-<label>".
     */
    @Test
    public void listenerIsValidWhenItsGatewayNetworkShowsAfterTheDelay() throws Exception {
        ScanController qc = startListenerRun("GW-BSP-0003");
        Device tag = qc.findBoxByName("BOX-B", true).findDevice(403);
        hear(() -> false, advertisement(BSP3, "e5f6a7b8-1F", true));
        assertEquals(Device.TagStatus.PENDING, tag.getStatus()); // still in the delay, SSID or not

        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        hear(() -> tag.getStatus() != Device.TagStatus.PENDING, advertisement(BSP3, "e5f6a7b8-1F", true));
        assertEquals(Device.TagStatus.VALID, tag.getStatus());
        assertFalse(qc.isActive());
        assertTrue(AppTestSupport.await(() -> !cloudBeacon("BSP-0003").contains("\"quality_control_at\": null"), 10000));
        assertTrue(cloudBeacon("BSP-0003"), cloudBeacon("BSP-0003").contains("\"quality_control_error\": null"));
    }

    /** Without the gateway's network for 120 s after the delay, the tag fails, and the cloud hears why. */
    @Test
    public void listenerFailsWithoutItsGatewayNetwork() throws Exception {
        ScanController qc = startListenerRun("GW-BSP-0009");
        Device tag = qc.findBoxByName("BOX-B", true).findDevice(403);
        hear(() -> false, advertisement(BSP3, "e5f6a7b8-1F", true));
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        hear(() -> false, advertisement(BSP3, "e5f6a7b8-1F", true));
        assertEquals(Device.TagStatus.PENDING, tag.getStatus()); // watching for the network
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        hear(() -> tag.getStatus() != Device.TagStatus.PENDING, advertisement(BSP3, "e5f6a7b8-1F", true));
        assertEquals(Device.TagStatus.ERROR, tag.getStatus());
        assertEquals("Timeout - SSID not seen", tag.getErrorMessage());
        assertTrue(AppTestSupport.await(() -> cloudBeacon("BSP-0003").contains("Timeout - SSID not seen"), 10000));
    }

    /**
     * Tag activation: PALLET-1, a box of boxes (BOX-C, with BSP-0006, already through quality control), is picked by its
     * scanned label; Start hands its tags to the configuration service, which configures BSP-0006 once it advertises;
     * the tag counts as activated, the run ends by itself and the cloud hears of the activation.
     */
    @Test
    public void scannedPalletHasItsTagActivatedAndReported() throws Exception {
        MainView main = openIn("Tag activation");
        ScanController run = main.getController().getMissionManager();
        assertEquals(4, run.countBoxes(false)); // BOX-A, BOX-B, J4-CRATE and PALLET-1 have tags to activate
        scan(main, "Box", "PALLET-1");
        assertEquals("Start activation", ((TextView) main.findViewById(StringRes.activationButton)).getText().toString());
        main.findViewById(StringRes.activationButton).performClick();
        AppTestSupport.settle(300);
        assertTrue(run.isActive());

        hear(() -> !run.isActive(), advertisement("C0:00:00:01:00:06", "BSP-0006", false));
        assertTrue(run.findBoxByName("BOX-C", false).findDevice(406).isActivated());
        assertEquals(100f, run.getActivationProgress(703), 0f);
        assertFalse(run.isActive());
        assertEquals("All selected boxes are done.", String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        assertTrue(AppTestSupport.await(() -> !cloudBeacon("BSP-0006").contains("\"activated_at\": null"), 10000));
    }

    /** Opens the site, has the given Wi-Fi network around, scans BOX-B's label and starts its run. */
    static ScanController startListenerRun(String network) throws Exception {
        MainView main = openIn("Quality Control");
        android.net.wifi.ScanResult wifi = ShadowScanResult.newInstance(network, "02:00:00:00:00:01", "", -50, 2412);
        ReflectionHelpers.callInstanceMethod(wifi, "setWifiSsid", ReflectionHelpers.ClassParameter.from(WifiSsid.class,
                WifiSsid.fromBytes(network.getBytes(StandardCharsets.UTF_8))));
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(wifi));
        ScanController qc = main.getController().getMissionManager();
        scan(main, "Box", "BOX-B");
        assertEquals(QcController.DeviceRole.LISTENER, qc.getMode());
        main.findViewById(StringRes.activationButton).performClick();
        AppTestSupport.settle(300);
        assertTrue(qc.isActive());
        return qc;
    }

    /** Signs in with a QR configuration of site 101 whose only mode is the given one and opens the site. */
    static MainView openIn(String mode) throws Exception {
        AppTestSupport.launchWithCloud();
        AuthenticationView auth = Robolectric.buildActivity(AuthenticationView.class).setup().get();
        auth.applyQrConfig("{\"base_url\": \"" + AppTestSupport.cloudUrl + "/\", \"site_id\": 101,"
                + " \"delegate_password\": \"field-team-101\", \"nao_application_id\": 3, \"distribution_url\": \""
                + AppTestSupport.cloudUrl + "/\", \"service_key\": \"svc-harbour-prod-7f3a\", \"modes\": [\"" + mode + "\"]}");
        AppTestSupport.awaitSiteList(auth);
        SiteSelectionView sites = AppTestSupport.openSiteSelection();
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.shownMessages(), AppTestSupport.await(
                () -> (started[0] = AppTestSupport.startedFor(sites, MainView.class)) != null, 20000));
        AppTestSupport.mainView = Robolectric.buildActivity(MainView.class, started[0]);
        MainView main = AppTestSupport.mainView.setup().get();
        AppTestSupport.settle(500);
        return main;
    }

    /**
     * Taps the label button, shows QCCaptureView's camera each label in turn (what Play services' detector reads from
     * it), finishes the scan and hands its result back. Returns the last toast the scan showed.
     */
    static String scan(MainView main, String itemType, String... labels) throws Exception {
        ShadowToast.reset();
        main.findViewById(IdRes.barcode_button).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent camera = AppTestSupport.startedFor(main, QCCaptureView.class);
        assertNotNull(camera);
        assertEquals(itemType, camera.getStringExtra("ITEM_TYPE"));
        QCCaptureView capture = Robolectric.buildActivity(QCCaptureView.class, camera).setup().get();
        Detector<?> detector = ReflectionHelpers.getField(capture, "barcodeDetector");
        for (String label : labels) {
            ReflectionHelpers.setStaticField(CaptureViewTest.PhoneBarcodeDetector.class, "inFrontOfTheCamera", label);
            detector.receiveFrame(new Frame.Builder().setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).build());
            ShadowLooper.idleMainLooper();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (!capture.isFinishing()) {
            AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
            more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // FINISH
            ShadowLooper.idleMainLooper();
        }
        shadowOf(main).receiveResult(camera, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppTestSupport.settle(300);
        return toast;
    }

    /** An advertisement with the given local name (after an iBeacon frame of the site's UUID when asked). */
    static ScanResult advertisement(String mac, String name, boolean iBeacon) {
        byte[] head = iBeacon ? BackgroundTestSupport.iBeacon(mac, 3).getScanRecord().getBytes() : new byte[] {2, 1, 6};
        byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
        byte[] record = java.util.Arrays.copyOf(head, head.length + 2 + text.length);
        record[head.length] = (byte) (text.length + 1);
        record[head.length + 1] = 0x09;
        System.arraycopy(text, 0, record, head.length + 2, text.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record),
                -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The cloud's inventory entry of the beacon with this label. */
    static String cloudBeacon(String label) {
        String all;
        try {
            all = new String(Files.readAllBytes(AppTestSupport.cloudData.resolve("beacons.json")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        int at = all.indexOf("\"label\": \"" + label + "\"");
        return all.substring(at, all.indexOf('}', at));
    }
}
