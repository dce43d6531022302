/*
 * Robolectric tests drive the app's beacon configuration mode from the main view. The first test
 * picks a mission in the picker dialog and opens the mission panel. It then feeds hand-built BLE
 * scan results to every registered scan callback and checks beacon states, panel texts and the
 * completion notification. The second test points the app at a local cloud server whose site has
 * no missions, and checks the toasts shown when there is no network and when no mission exists.
 * Helpers read view texts by id, look up a beacon's state in the controller, and build the
 * advertisements.
 */
package app.meltera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.fota.BeaconState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import app.res.StringRes;
import cloud.CloudServer;
import util.BeaconEntry;

/** Beacon configuration missions: picker, mission panel, beacon states from the BLE scan, and the errors. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMissionTest {

    /** Each test is a new launch: the app reads this test's files (cnf.txt: its server), not an earlier one's. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        AppTestSupport.forgetPreviousApp();
    }

    @Test
    public void pickedMissionConfiguresTheBeaconsItsScanSeesAndFinishes() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Beacon Conf.");
        MelteRaController missions = main.getController().getBeaconManager().getConfigurator();
        // The picker is shown asynchronously, so the test polls for its fragment tag for up to ten
        // seconds instead of reading it right away.
        assertTrue(AppTestSupport.await(() -> main.getFragmentManager().findFragmentByTag("missions_dialog") != null, 10000));
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("missions_dialog");
        ListView list = picker.getDialog().findViewById(StringRes.missionList);
        assertEquals(2, list.getAdapter().getCount());
        // The row is found by its title rather than assumed, so the test holds whichever order the
        // adapter lists the two missions in.
        int row = text(list.getAdapter().getView(0, null, list), app.R.id.mission_title).startsWith("Ground floor") ? 0 : 1;
        assertEquals("NON EXECUTED", text(list.getAdapter().getView(row, null, list), app.R.id.mission_state));
        // The click needs the row's view, position and id, as a real tap would supply them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        picker.getDialog().findViewById(StringRes.confirmButton).performClick();
        AppTestSupport.settle(300);

        // The first back press opens the mission panel; START runs the mission on its two beacons.
        main.onBackPressed();
        AppTestSupport.settle(300);
        assertTrue(main.isMissionPanelVisible());
        main.findViewById(StringRes.startButton).performClick();
        AppTestSupport.settle(500);
        assertEquals("Ground floor: tx power 6 dBm", text(main, StringRes.infoText));
        assertTrue(text(main, StringRes.statusText).startsWith("IN PROGRESS"));
        // Before any advertisement, beacon 301 of the running mission is still NOT_SEEN.
        assertEquals(BeaconState.NOT_SEEN, state(missions, 301));

        // A weak advertisement only shows the beacon seen; strong ones get both configured.
        advertise(1, -95);
        assertEquals(BeaconState.SEEN, state(missions, 301));
        assertEquals(BeaconState.NOT_SEEN, state(missions, 302));
        // The detail line reports the beacon's id and the RSSI passed to advertise, here beacon 1
        // as id 301 at -95 dBm.
        assertEquals("Beacon 301: -95 dBm", text(main, StringRes.detailText));

        // STOP; START on the stopped mission asks to restart it, and RESTART runs it again from the start.
        main.findViewById(StringRes.startButton).performClick();
        AppTestSupport.settle(300);
        assertTrue(text(main, StringRes.statusText).startsWith("STOPPED"));
        main.findViewById(StringRes.startButton).performClick();
        AppTestSupport.settle(300);
        // The restart question comes from an AlertDialog, taken as the latest dialog shown after
        // the second START click.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restart mission and reprocess all beacons ?", text(restart.getWindow().getDecorView(), android.R.id.message));
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(300);
        assertTrue(text(main, StringRes.statusText).startsWith("IN PROGRESS"));
        // At -60 dBm both beacons are configured, and the status turns COMPLETED only once the
        // second one is PROCESSED.
        advertise(1, -60);
        advertise(2, -60);
        assertEquals(BeaconState.PROCESSED, state(missions, 301));
        assertEquals(BeaconState.PROCESSED, state(missions, 302));
        assertTrue(text(main, StringRes.statusText).startsWith("COMPLETED"));
        assertEquals("Global progression: 2 processed /2", text(main, StringRes.globalText));
        // The finish notification is expected to be the first one posted.
        Notification finished = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Mission finished", shadowOf(finished).getContentText());
    }

    @Test
    public void withoutNetworkOrMissionsTheMapStays() throws Exception {
        AppTestSupport.signIn();
        SiteSelectionView sites = AppTestSupport.openSiteSelection();
        // The same account and site on a server whose site has no mission.
        Path data = CloudServer.copyOfSample();
        Path site = data.resolve("sites/101/site.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(site), StandardCharsets.UTF_8));
        json.remove("beacon_missions");
        Files.write(site, json.toString().getBytes(StandardCharsets.UTF_8));
        AppTestSupport.pointAppAt(CloudServer.start(data));
        MainView main = AppTestSupport.openMainView(sites, 1, "Harbour production", "Graph Edit");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be put back after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();

        // With no active network the mode is refused with a toast and the mission panel stays
        // hidden.
        shadowOf(network).setActiveNetworkInfo(null);
        main.selectMode("Beacon Conf.");
        AppTestSupport.settle(1000);
        assertEquals("MelteRa mode need internet connectivity", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isMissionPanelVisible());

        shadowOf(network).setActiveNetworkInfo(online);
        // Going back to Graph Edit first makes the next Beacon Conf. selection a fresh mode
        // change.
        main.selectMode("Graph Edit");
        AppTestSupport.settle(300);
        main.selectMode("Beacon Conf.");
        // The longer wait gives the app time to query the server before it reports that no mission
        // exists.
        AppTestSupport.settle(2000);
        assertEquals("No Beacon OTA mission found. Back to default mode", ShadowToast.getTextOfLatestToast());
        assertNull(main.getFragmentManager().findFragmentByTag("missions_dialog"));
        assertFalse(main.isMissionPanelVisible());
    }

    private static String text(MainView main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has that id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static BeaconState state(MelteRaController missions, int beaconId) {
        // The controller's states are keyed by beacon id; the entry's second field holds its
        // BeaconState.
        return (BeaconState) ((BeaconEntry) missions.getBeaconStates().get(beaconId)).second;
    }

    /** Beacon n's iBeacon advertisement (the site's UUID, major 1, minor n) to every BLE scan of the app. */
    private static void advertise(int n, int rssi) throws InterruptedException {
        // A 30-byte advertisement with the fixed header copied in and the remaining bytes zero.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21, 0x50, 0x4F, 0x4C, 0x45, 0x53, 0x54, 0x41, 0x52};
        System.arraycopy(head, 0, record, 0, head.length);
        // Byte 26 carries the major value 1, byte 28 the minor n, and byte 29 the measured power.
        record[26] = 1;
        record[28] = (byte) n;
        record[29] = (byte) -59;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The address ends in the single character n, so only n from 0 to 9 gives a valid address;
        // getRemoteDevice throws on anything else.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:00:00:01:00:0" + n), ScanRecord.parseFromBytes(record), rssi, 0);
        // Iterating a snapshot keeps the loop steady if a callback starts or stops a scan while it
        // handles the result.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        // Gives the app time to handle the result before the caller asserts on states and texts.
        AppTestSupport.settle(300);
    }
}
