/*
 * Replaces BarcodeDetector with a Robolectric shadow whose detect returns the text the test placed
 * in a static field, then walks the launcher's QR button through CaptureView and hands
 * CaptureView's result back to the launcher. The gms.vision package is instrumented so that the
 * shadow takes effect on Play services' class. One test scans a complete configuration and expects
 * the cloud root and the site list to follow it. The other scans malformed JSON and expects the
 * stored configuration, the typed user and the cloud root to stay as they were.
 */
package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;

import app.auth.AppConfigHolder;
import app.json.SettingsStore;
import app.json.UrlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** A QR configuration read by CaptureView's barcode detector configures the server and signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureViewTest.PhoneBarcodeDetector.class, instrumentedPackages = "com.google.android.gms.vision")
public class CaptureViewTest {

    /** The phone's part of the detector: Play services' barcode model, which reads the code in front of the camera. */
    @Implements(BarcodeDetector.class)
    public static class PhoneBarcodeDetector {
        /**
         * Static because Robolectric, not the test, creates shadow instances; scan sets it just
         * before feeding a frame, and each scan overwrites the value left by the last one.
         */
        static String inFrontOfTheCamera;

        @Implementation
        public boolean isOperational() {
            // The real check depends on Play services' downloaded model, which is absent under
            // Robolectric; true stands for a ready detector.
            return true;
        }

        @Implementation
        public SparseArray<Barcode> detect(Frame frame) {
            // Every frame yields exactly one barcode, at key 0, carrying the current text,
            // whatever the bitmap holds.
            SparseArray<Barcode> found = new SparseArray<>();
            Barcode code = new Barcode();
            code.rawValue = inFrontOfTheCamera;
            found.put(0, code);
            return found;
        }
    }

    private String cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.launchWithCloud();
    }

    /** Taps the QR button and shows the camera the text; the scan's result goes back to the launcher. */
    private static void scan(AuthenticationView view, String text) throws Exception {
        view.findViewById(R.id.qr_btn).performClick();
        // Idling the main looper for 700 ms lets the click's posted work run, so the camera
        // activity has been started before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent camera = shadowOf(view).getNextStartedActivity();
        assertEquals(CaptureView.class.getName(), camera.getComponent().getClassName());
        // Built from the launcher's own intent, so CaptureView sees the same extras and its result
        // matches that request.
        CaptureView capture = Robolectric.buildActivity(CaptureView.class, camera).setup().get();
        PhoneBarcodeDetector.inFrontOfTheCamera = text;
        // The private detector field is read by reflection; a blank 64 x 48 bitmap is enough
        // because the shadow ignores the pixels.
        Detector<?> detector = ReflectionHelpers.getField(capture, "detector");
        detector.receiveFrame(new Frame.Builder().setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)).build());
        // Reading a code makes CaptureView set its result and finish, which must have happened by
        // the time receiveFrame returns.
        assertTrue(capture.isFinishing());
        // Robolectric does not pass results between activities, so CaptureView's code and intent
        // are handed to the launcher by hand.
        shadowOf(view).receiveResult(camera, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppTestSupport.settle(1000);
    }

    @Test
    public void scannedConfigurationSignsInToItsServer() throws Exception {
        AuthenticationView view = AuthenticationViewTest.start();
        // The app first points at an address other than the cloud server, so the later sign-in can
        // only succeed through the base_url from the code.
        AppTestSupport.pointAppAt("http://localhost:9");
        scan(view, "{\"base_url\": \"" + cloud + "/\", \"site_id\": 101, \"delegate_password\": \"field-team-101\","
                + " \"nao_application_id\": 3, \"distribution_url\": \"" + cloud + "/\","
                + " \"service_key\": \"svc-harbour-prod-7f3a\", \"modes\": [\"Demo\", \"Calibration\"]}");

        // The scanned base_url has become the cloud root.
        assertEquals(cloud + "/", UrlHelper.getCloudRootUrl());
        assertNotNull(AppTestSupport.startedFor(view, SiteSelectionView.class));
        // Only Harbour Office is listed, whereas a password sign-in in AuthenticationViewTest
        // loads Depot North as well.
        assertEquals(Collections.singletonList("Harbour Office"), AuthenticationViewTest.siteNames());
    }

    @Test
    public void invalidTextChangesNothing() throws Exception {
        AuthenticationView view = AuthenticationViewTest.start();
        ((EditText) view.findViewById(R.id.user_field)).setText("surveyor@example.com");
        // site_id is text here where the valid configuration had a number, so the JSON is not
        // accepted.
        scan(view, "{\"base_url\": \"http://localhost:9/\", \"site_id\": \"not a number\"}");

        // No configuration is held and none is saved under the QR settings key.
        assertNull(AppConfigHolder.current);
        assertNull(SettingsStore.getInstance().getString2("[logger]qr_code_configuration"));
        assertEquals("surveyor@example.com", ((EditText) view.findViewById(R.id.user_field)).getText().toString());
        // The cloud root is still the one set up by launchWithCloud, not the scanned address.
        assertEquals(cloud + "/", UrlHelper.getCloudRootUrl());
        assertNull(AppTestSupport.startedFor(view, SiteSelectionView.class));
    }
}
