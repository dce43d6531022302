/*
 * writeLog writes measurement logs into the app's external ".nao/replay" folder, one BLE frame per
 * given MAC, each a second after the last; openReplayFromDrawer opens the replay dialog through
 * its drawer item and finds it by the tag "Replay". Both helpers and the two MACs are shared with
 * ReplayErrorsTest. The test adds a renderer to the map view that records each selected fix as
 * "longitude,latitude", plays a three-frame log, and checks that the status goes from 1 to 2, the
 * row's colour, the recorded fixes, and that the list is enabled again.
 */
package app.beacon.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.telmeno.models.BleData;
import com.telmeno.models.BleMeasurement;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.OverlayRenderer;
import com.telmeno.naosdk.api.TSENSORTYPE;

import app.beacon.LevelNode;
import app.beacon.PositionFix;
import app.res.IdRes;
import app.res.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The drawer's replay dialog plays recorded logs through the service, and the replayed fixes reach the map. */
@RunWith(RobolectricTestRunner.class)
public class ReplayFragmentTest {
    static final String BEACON_1 = "C0:00:00:01:00:01"; // site 101's BSP-0001 at 5.3699, 43.296
    static final String BEACON_2 = "C0:00:00:01:00:02"; // BSP-0002 at 5.3702, 43.296

    /**
     * Filled from the renderer's onSelect while the test reads it; a copy-on-write list lets both
     * happen without locking.
     */
    private final List<String> fixesOnMap = new CopyOnWriteArrayList<>();

    /** Where the app keeps the logs to replay, in the core's measurement-log format: a BLE frame a second. */
    static File writeLog(String name, String... macs) throws Exception {
        // mkdirs creates the replay folder when this is the first log written.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(".nao"), "replay/" + name);
        log.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(log))) {
            // Frames start at 1_700_000_000_000 ms and step by 1000, so three MACs are stamped t,
            // t + 1000 and t + 2000.
            long time = 1_700_000_000_000L;
            for (String mac : macs) {
                BleMeasurement frame = new BleMeasurement();
                // One reading per frame: that MAC, an empty payload and an RSSI of -60.
                frame.addBleData(new BleData(time, mac, new byte[0], -60));
                byte[] bytes = frame.toByteArray();
                // Each record is an 8-byte time, a 1-byte sensor type (BLE's ordinal), a 4-byte
                // length, then the frame bytes: 13 bytes of header before every payload. With no
                // MACs the file is empty.
                out.writeLong(time);
                out.writeByte(TSENSORTYPE.BLE.ordinal());
                out.writeInt(bytes.length);
                out.write(bytes);
                time += 1000;
            }
        }
        return log;
    }

    /** Listens beside the map's location layer to every fix the map view hands its layers. */
    private void watchMap(MainView main) {
        // Only onSelect records anything; the other callbacks do nothing and isEnabled returns
        // true.
        main.getController().getMapView().addRenderer(new OverlayRenderer() {
            @Override public void onSelect(PositionFix fix) { fixesOnMap.add(fix.getLongitude() + "," + fix.getLatitude()); }
            @Override public void setVertices(float[] vertices, boolean flag) { }
            @Override public void applyTransform(LevelNode levelNode, float[] rotate3) { }
            @Override public void setMatrix(float[] matrix) { }
            @Override public boolean isEnabled() { return true; }
        });
    }

    static ReplayFragment openReplayFromDrawer(MainView main) throws Exception {
        NavigationView drawer = main.findViewById(IdRes.navigation_view);
        // Runs the same handler a tap on the drawer's replay item runs.
        drawer.getMenu().performIdentifierAction(IdRes.menu_replay, 0);
        AppTestSupport.settle(200);
        // Null if no fragment has been added under that tag.
        return (ReplayFragment) main.getSupportFragmentManager().findFragmentByTag("Replay");
    }

    @Test
    public void chosenLogReplaysToDoneAndItsFixesReachTheMap() throws Exception {
        writeLog("walk.gwl", BEACON_1, BEACON_1, BEACON_2);
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Demo");
        watchMap(main);

        ReplayFragment replay = openReplayFromDrawer(main);
        ListView list = replay.requireDialog().findViewById(StringRes.replayList);
        // walk.gwl is the only log written, so the list has one row.
        assertEquals(1, list.getCount());
        list.getChildAt(0).performClick();
        replay.requireDialog().findViewById(StringRes.playButton).performClick();

        // Waits up to 3 s for status 1 (replaying), then up to 5 s more for 2 (done).
        assertTrue("replaying", AppTestSupport.await(() -> replay.getStatus("walk.gwl") == 1, 3000));
        assertTrue("done", AppTestSupport.await(() -> replay.getStatus("walk.gwl") == 2, 5000));
        // A finished row is drawn with the bg_failed colour, read here from the adapter's freshly
        // built row view.
        assertEquals(main.getColor(app.R.color.bg_failed),
                ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        // the service replays from the log's second second: the frame of beacon 1, then the one of beacon 2
        assertEquals(List.of("5.3699,43.296", "5.3702,43.296"), fixesOnMap);
        // The list is enabled again once the replay ends, and the service no longer reports one
        // running.
        assertTrue("list back after the end", AppTestSupport.await(list::isEnabled, 2000));
        assertFalse(NaoServiceController.getInstance().isReplayRunning());
    }
}
