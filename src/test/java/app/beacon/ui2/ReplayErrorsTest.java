/*
 * A single test walks replay's failure paths and its stop button, reusing ReplayFragmentTest's log
 * writer, beacon addresses and drawer helper. It opens the main view in Demo mode, checks that the
 * replay item is hidden while no log exists, writes a damaged log and a six-frame one, then plays
 * with nothing chosen, plays everything, and presses play again to stop.
 */
package app.beacon.ui2;

import static app.beacon.ui2.ReplayFragmentTest.BEACON_1;
import static app.beacon.ui2.ReplayFragmentTest.BEACON_2;
import static app.beacon.ui2.ReplayFragmentTest.openReplayFromDrawer;
import static app.beacon.ui2.ReplayFragmentTest.writeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.MainView;

import app.res.IdRes;
import app.res.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Replay's error paths: no log, nothing chosen, a damaged log; and the stop button. */
@RunWith(RobolectricTestRunner.class)
public class ReplayErrorsTest {

    @Test
    public void noLogNoReplay_damagedLogNeverDone_stopEndsTheReplay() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Demo");
        NavigationView drawer = main.findViewById(IdRes.navigation_view);
        // The replay item stays hidden while the replay folder holds no log.
        assertFalse("no log recorded", drawer.getMenu().findItem(IdRes.menu_replay).isVisible());

        File damaged = writeLog("a_damaged.gwl");
        // Overwritten with plain text, so the file is not in the frame format writeLog uses.
        Files.write(damaged.toPath(), "this is not a measurement log".getBytes(StandardCharsets.US_ASCII));
        writeLog("b_long.gwl", BEACON_1, BEACON_1, BEACON_2, BEACON_1, BEACON_2, BEACON_1);
        // The drawer is rebuilt so the replay item reflects the two logs just written.
        main.refreshNavigationMenu();
        ReplayFragment replay = openReplayFromDrawer(main);
        View play = replay.requireDialog().findViewById(StringRes.playButton);
        play.performClick();
        AppTestSupport.settle(0);
        // Playing with no row chosen only raises this toast.
        assertEquals("Replay: No log selected", ShadowToast.getTextOfLatestToast());

        ((CheckBox) replay.requireDialog().findViewById(StringRes.selectAllBox)).performClick();
        play.performClick();
        // Status 1 means replaying, as ReplayFragmentTest's assertions name it; the six-frame log
        // takes several seconds to play out.
        assertTrue(AppTestSupport.await(() -> replay.getStatus("b_long.gwl") == 1, 3000));
        // The damaged log reaches status 1 but never 2.
        assertEquals("damaged: started, never done", 1, replay.getStatus("a_damaged.gwl"));

        // While a replay runs, the play button stops it.
        play.performClick(); // stop
        ListView list = replay.requireDialog().findViewById(StringRes.replayList);
        // Stopping re-enables the list and the service reports no replay running.
        assertTrue(AppTestSupport.await(() -> list.isEnabled() && !NaoServiceController.getInstance().isReplayRunning(), 3000));
        AppTestSupport.settle(1500);
        // After another 1.5 s the long log is still at 1, never reaching done.
        assertEquals("stopped before its end", 1, replay.getStatus("b_long.gwl"));
    }
}
