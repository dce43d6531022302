/*
 * Drives the app under Robolectric through Calibration-mode recordings. The record helper starts a
 * recording, adds markers and stops it, and the save helper answers the save dialog. The tests
 * then check the saved comments, the marker count in the binary log, the share intent and the
 * upload through the drawer's Synchronize. Each test opens the main view before calling either
 * helper, since both read the shared main field. uploadedFiles and markersIn read the results on
 * disk: the zips in the cloud data's uploads folder, and the records of the log.
 */
package app.meltera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import app.beacon.LogFile;
import app.json.FileUtils;
import app.json.UrlHelper;
import cloud.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A measurement log recorded in Calibration mode with markers, saved with a label, shared and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementLoggerTest {

    /**
     * Set by each test before record or save is called, because both helpers look up their buttons
     * in this view.
     */
    private MainView main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one opens its main view from the state AppTestSupport
        // leaves after forgetting the previous app.
        AppTestSupport.forgetPreviousApp();
    }

    @Test
    public void recordingWithTwoMarkersIsSavedSharedAndUploaded() throws Exception {
        main = AppTestSupport.openMainView(1, "Harbour production", "Calibration");
        LogFile log = record(2);
        // The calibrate button must be visible once the recording has stopped, because save clicks
        // it to open the save dialog.
        assertTrue(main.findViewById(R.id.calibration_button).isShown());

        save(DialogInterface.BUTTON_POSITIVE);
        String comments = FileUtils.readFile(log.getCommentsPath());
        // The label typed in save, "north corridor", is expected back with a trailing period, next
        // to the mode and the marker count of 2.
        assertTrue(comments, comments.contains("mode = 'constitutive' nb_marker = '2'") && comments.contains("north corridor."));
        // Counts the records of type -1 in the binary log, one per marker click made during
        // record(2).
        assertEquals(2, markersIn(new File(log.getGwlPath())));

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The share action starts a chooser, and the intent wrapped inside it must carry the
        // comments text unchanged.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(comments, share.getStringExtra(Intent.EXTRA_TEXT));

        // the drawer's Synchronize checks the site; its status dialog's Confirm sends the log
        byte[] gwl = Files.readAllBytes(new File(log.getGwlPath()).toPath());
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_sync, 0);
        // Synchronize first shows a status dialog, so the test waits up to 60 s for its message to
        // announce the upload.
        assertTrue(AppTestSupport.await(() -> shownMessage().contains(" - All local measurements will be uploaded"), 60000));
        // Confirm sits on the dialog's negative button, so it is looked up by BUTTON_NEGATIVE and
        // then checked by its text.
        android.widget.Button upload = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Confirm", upload.getText().toString());
        upload.performClick();
        assertTrue(AppTestSupport.await(() -> "Everything synchronized".equals(ShadowToast.getTextOfLatestToast()), 60000));
        // A successful sync removes the local log, which is why its bytes were read before the
        // sync.
        assertFalse(new File(log.getGwlPath()).exists());
        Map<String, byte[]> uploaded = uploadedFiles();
        // uploadedFiles keys zip entries by bare file name, so the log and its comments are looked
        // up by name and compared byte for byte.
        assertArrayEquals(gwl, uploaded.get(new File(log.getGwlPath()).getName()));
        assertEquals(comments, new String(uploaded.get(new File(log.getCommentsPath()).getName()), StandardCharsets.UTF_8));
        // Fetches the current mission's constitutive node from the cloud and expects the log to be
        // listed there under its base name.
        String held = api.ApiProvider.getInstance().getHttpHelper().getText(
                UrlHelper.buildUrl(MissionManager.getInstance().getCurrentMission().getNode(LogFile.TYPE_CONSTITUTIVE)));
        assertTrue(held, held.contains("\"name\":\"" + log.getBaseName() + "\""));
        // the uploaded log is no longer pending: the next Synchronize finds nothing new
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_sync, 0);
        assertTrue(AppTestSupport.await(() -> "Everything up to date".equals(ShadowToast.getTextOfLatestToast()), 60000));
    }

    @Test
    public void discardedEmptyAndRefusedLogs() throws Exception {
        main = AppTestSupport.openMainView(1, "Harbour production", "Calibration");
        // cancel: the save dialog's Discard removes the log's files
        LogFile discarded = record(1);
        // BUTTON_NEUTRAL is the Discard answer, and after it the log's file must be gone.
        save(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(new File(discarded.getGwlPath()).exists());

        // stopping with no marker: the code's message, and the log is dropped
        LogFile empty = record(0);
        assertEquals("No markers in log. Current log is discarded.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(empty.getGwlPath()).exists());

        // a server that no longer takes the session refuses the upload: the log stays and goes up at the next sync
        LogFile kept = record(1);
        save(DialogInterface.BUTTON_POSITIVE);
        // Keeps the current cloud root without its trailing slash, so the app can be pointed back
        // at it later in this test.
        String url = UrlHelper.getCloudRootUrl().replaceAll("/$", "");
        Path expired = CloudServer.copyOfSample();
        Path accounts = expired.resolve("accounts.json");
        // Every remember_token in the copied accounts is replaced with "expired", so the server
        // started on this copy refuses the app's session.
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replaceAll("\"remember_token\": \"\\w+\"", "\"remember_token\": \"expired\"").getBytes(StandardCharsets.UTF_8));
        AppTestSupport.pointAppAt(CloudServer.start(expired));
        main.getController().synchronizeData();
        assertTrue(AppTestSupport.await(() -> shownMessage().startsWith("Error: Cannot synchronize"), 60000));
        // The error message must name the constitutive logs update as the failing step, and the
        // log file must still exist afterwards.
        assertTrue(shownMessage(), shownMessage().contains("\n- Logs update: constitutive"));
        assertTrue(new File(kept.getGwlPath()).exists());

        // Pointing the app back at the first server lets the next sync upload the kept log, which
        // shows as its file disappearing.
        AppTestSupport.pointAppAt(url);
        main.getController().synchronizeData();
        assertTrue(AppTestSupport.await(() -> !new File(kept.getGwlPath()).exists(), 60000));
    }

    /** Starts a recording with the record toggle, adds markers with the marker button, stops with a long press. */
    private LogFile record(int markers) throws Exception {
        ToggleButton toggle = main.findViewById(R.id.calibration_record_toggle);
        assertTrue(toggle.isShown());
        toggle.performClick();
        // Waits up to 20 s for the SDK to report that it is logging, before taking the last entry,
        // so the returned log is the one just started.
        assertTrue(AppTestSupport.await(MeasurementLoggerTest::sdkLogging, 20000));
        LogFile log = MeasurementLogger.getInstance().getLastEntry();
        assertTrue(MeasurementLogger.getInstance().isRecording());
        assertTrue(main.findViewById(R.id.calibration_cancel_button).isShown());
        for (int i = 0; i < markers; i++) {
            // Markers are added with the calibration cancel button, with 600 ms of settling after
            // each click.
            main.findViewById(R.id.calibration_cancel_button).performClick();
            AppTestSupport.settle(600);
        }
        // A long press stops the recording, and the wait ends once the SDK no longer reports
        // logging.
        toggle.performLongClick();
        assertTrue(AppTestSupport.await(() -> !sdkLogging(), 20000));
        assertFalse(MeasurementLogger.getInstance().isRecording());
        return log;
    }

    /** Opens the save dialog with the calibrate button, types the label and answers with the given button. */
    private void save(int button) throws Exception {
        main.findViewById(R.id.calibration_button).performClick();
        AppTestSupport.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the dialog's EditText and types the label that the saved comments are expected to
        // contain.
        AppTestSupport.findView(dialog.getWindow().getDecorView(), EditText.class, null).setText("north corridor");
        dialog.getButton(button).performClick();
        AppTestSupport.settle(300);
    }

    /**
     * Any exception from the SDK's query counts as not logging, so the await loops in record keep
     * polling instead of failing.
     */
    private static boolean sdkLogging() {
        try {
            return NAOServicesConfig.isLoggingMeasurements();
        } catch (Exception e) {
            return false;
        }
    }

    private static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns an empty string when the latest dialog has no message view, so the await
        // predicates can call contains and startsWith without a null check.
        return message == null ? "" : message.getText().toString();
    }

    /** The files of the zips that reached the cloud replacement's uploads/, by name. */
    private static Map<String, byte[]> uploadedFiles() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        List<Path> zips;
        // Walks the whole uploads tree and keeps only the paths ending in .zip; try-with-resources
        // closes the walk stream.
        try (Stream<Path> walk = Files.walk(AppTestSupport.cloudData.resolve("uploads"))) {
            zips = walk.filter(f -> f.toString().endsWith(".zip")).collect(Collectors.toList());
        }
        for (Path zip : zips) {
            try (ZipFile z = new ZipFile(zip.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    // Entry names are cut down to their last path segment, so a later entry with
                    // the same file name replaces the earlier one in the map.
                    files.put(new File(e.getName()).getName(), z.getInputStream(e).readAllBytes());
                }
            }
        }
        return files;
    }

    /** The user markers that the SDK's logger wrote into the log: records of type -1. */
    private static int markersIn(File gwl) throws Exception {
        int markers = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(gwl))) {
            while (true) {
                // Each record is read as an 8-byte long, a type byte and a 4-byte length, followed
                // by a payload that is skipped. For example, a payload length of 12 makes the
                // record 8+1+4+12 = 25 bytes.
                in.readLong();
                markers += in.readByte() == -1 ? 1 : 0;
                in.skipBytes(in.readInt());
            }
        } catch (EOFException end) {
            // The loop ends only when a read reaches end of file, so the count is returned from
            // the EOFException handler.
            return markers;
        }
    }
}
