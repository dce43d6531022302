package app.meltera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.CaptureView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.beacon.BeaconDevice;
import app.beacon.TagChip;
import app.beacon.ui2.BeaconTabsFragment;
import app.beacon.ui2.BeaconFilterFragment2;
import app.map.overlay.BeaconOverlay;
import app.maps.BluespotPack;
import app.res.IdRes;
import app.res.StringRes;
import app.res.ViewIds;

/**
 * Beacons on site: scanned beacons in the list and on the map, their labels; the list's filter chips; a new
 * device's type, its install over BLE (Bluetooth off, then on) and its label in the next sync's plan; the actions chosen
 * for a selected beacon (Remove, Replace, Replace battery) and what the next sync uploads of them; a list card's
 * Infos button opens the beacon's tabs (actions, details with the live iBeacon id).
 */
@RunWith(RobolectricTestRunner.class)
// BluespotController is instrumented so that the install's waits read Robolectric's clock.
@Config(instrumentedPackages = "app.meltera.BluespotController")
public class BeaconInstallTest {

    @Before
    public void newProcess() throws ReflectiveOperationException {
        AppTestSupport.forgetPreviousApp();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void scannedBeaconsShowOnTheMapAndInTheListAndTheirLabelsStayUnique() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Infra. Install");
        BluespotController beacons = main.getController().getBeaconManager();
        BluespotPack plan = beacons.getBeaconList();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the sensors start 5 s after MainView comes up
        hear(() -> plan.getDevice(301).isSeen() && plan.getDevice(302).isSeen(), 1, 2);

        // The map draws BSP-0001 and BSP-0002 in the seen colour, BSP-0003 (not heard) not; they were seen today.
        AppTestSupport.screenshot(main, "beacons-heard.png");
        assertEquals(BeaconOverlay.highlightColor, beacons.getBeaconColor(plan.getDevice(301)));
        assertEquals(BeaconOverlay.highlightColor, beacons.getBeaconColor(plan.getDevice(302)));
        assertNotEquals(BeaconOverlay.highlightColor, beacons.getBeaconColor(plan.getDevice(303)));
        assertTrue(System.currentTimeMillis() - plan.getDevice(302).getLastSeen() < 60000);

        // The list tab: all three of the plan; its "Seen" chip leaves the two heard.
        RecyclerView list = main.findViewById(StringRes.beaconList);
        assertEquals(3, list.getAdapter().getItemCount());
        BeaconFilterFragment2 filters = ReflectionHelpers.getField(main, "calibrationFragment");
        filters.toggleFilterPanel(null);
        AppTestSupport.findView(filters.getView(), TagChip.class, "Seen").performClick();
        filters.toggleFilterPanel(null);
        AppTestSupport.settle(300);
        assertEquals(2, list.getAdapter().getItemCount());
        // BSP-0002 heard faint (-88 dBm): the RSSI slider at -70 dBm keeps BSP-0001 (-60 dBm) alone.
        ScanResult faint = BackgroundTestSupport.iBeacon("C0:00:00:01:00:02", 2);
        BackgroundTestSupport.hear(() -> plan.getDevice(302).getSignal() == -88, BackgroundTestSupport.iBeacon("C0:00:00:01:00:01", 1),
                new ScanResult(faint.getDevice(), faint.getScanRecord(), -88, faint.getTimestampNanos()));
        filters.toggleFilterPanel(null);
        ((SeekBar) filters.getView().findViewById(app.res.R.id.rssiSeekBar)).setProgress(70);
        filters.toggleFilterPanel(null);
        AppTestSupport.settle(300);
        assertEquals(1, list.getAdapter().getItemCount());

        // BSP-0001 picked from the list; BSP-0002's label typed for it (in the search field) is refused.
        filters.setSearchQuery("bsp-0001");
        AppTestSupport.screenshot(main, "beacons-seen.png");
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(plan.getDevice(301), beacons.getSelectedBeacon());
        AutoCompleteTextView search = main.findViewById(IdRes.search_field);
        hear(() -> plan.getDevice(301).isSeen() && plan.getDevice(302).isSeen(), 1, 2);
        search.setText("BSP-0002");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.settle(300);
        assertEquals("Label is already used", ShadowToast.getTextOfLatestToast());
        assertEquals("Beacon BSP-0002 is already installed", String.valueOf(search.getError()));
        assertEquals("BSP-0001", plan.getDevice(301).getLabel());
        // So is BSP-0003's, a beacon of this building not heard now; the map shows where it is.
        search.setText("BSP-0003");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.settle(300);
        assertEquals("Beacon BSP-0003 is already installed", String.valueOf(search.getError()));
        assertEquals("Selected Beacon is on floor 1", ShadowToast.getTextOfLatestToast());
        assertEquals(plan.getDevice(301), beacons.getSelectedBeacon());

        // A new device at the map's centre, chosen a beacon: on this site a new beacon must be in the cloud's plan before
        // it is installed, so its label waits for the sync the program offers. The sync puts it in the plan as a beacon
        // and reports BSP-0001 and BSP-0002 as seen today.
        main.findViewById(IdRes.finish_button).performClick();
        main.findViewById(IdRes.label_button).performClick();
        chooseType(BeaconDevice.BeaconType.BEACON);
        scanLabel(main, "BSP-0004");
        AlertDialog issue = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to synchronize deployment plan in order to install current device.", message(issue));
        issue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.await(() -> ShadowDialog.getLatestDialog() != issue
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppTestSupport.await(() -> plan.getDevice(304) != null, 10000));
        JSONObject placed = new JSONArray(cloudFile("sites/101/plan_bluespots.json")).getJSONObject(3);
        assertEquals(304, placed.getInt("id"));
        assertTrue(placed.getBoolean("is_beacon") && !placed.getBoolean("is_ble_listener"));
        JSONArray seen = new JSONArray(cloudFile("beacons.json"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        assertEquals(today, seen.getJSONObject(0).getString("last_seen_at"));
        assertEquals(today, seen.getJSONObject(1).getString("last_seen_at"));
        assertTrue(seen.getJSONObject(2).isNull("last_seen_at"));

        // Picked (as its row in the list does) and labelled, it takes the shipped BSP-0004's MAC. With Bluetooth off the
        // configuration service hears nothing: once its wait is over the install fails with the code's advice, and
        // cancelled, the device gives its label back.
        beacons.selectAndMark(plan.getDevice(304), true);
        scanLabel(main, "BSP-0004");
        BeaconDevice added = plan.getDevice(304);
        assertEquals("C0:00:00:01:00:04", added.getMac());
        AlertDialog proceed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keep the beacon close to the phone while the action runs. Proceed?", message(proceed));
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(BluetoothAdapter.STATE_OFF);
        proceed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(300);
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        assertTrue(AppTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Install BSP-0004 failed. Ensure the device is properly powered"), 5000));
        assertFalse(added.isInstalled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", added.getLabel());

        // Bluetooth back, labelled again: once the user agrees, the configuration service sets it up when it is heard
        // close by, and the check finds it installed.
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        bluetooth(BluetoothAdapter.STATE_ON);
        scanLabel(main, "BSP-0004");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hear(added::isInstalled, 4);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(AppTestSupport.await(() -> "Device checked. Install succeeded".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // The next sync puts its label in the cloud's plan.
        main.getController().synchronizeData();
        assertTrue(AppTestSupport.await(() -> cloudFile("sites/101/plan_bluespots.json").contains("\"BSP-0004\""), 10000));
        assertEquals("BSP-0004", new JSONArray(cloudFile("sites/101/plan_bluespots.json")).getJSONObject(3).getString("label"));
    }

    /** The actions chosen for a selected beacon (its action list): Remove, Replace and Replace battery reach the cloud. */
    @Test
    public void actionsChosenForABeaconReachTheCloud() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Infra. Install");
        BluespotController beacons = main.getController().getBeaconManager();
        BluespotPack plan = beacons.getBeaconList();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        hear(() -> plan.getDevice(301).isSeen() && plan.getDevice(302).isSeen(), 1, 2);

        // BSP-0003 picked, "Remove" chosen: the program asks for its label, then whether to delete it.
        beacons.selectAndMark(plan.getDevice(303), true);
        chooseAction(main, 303, "Remove");
        scanLabel(main, "BSP-0003");
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete beacon BSP-0003 ?", message(delete));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, plan.getDevice(303));

        // BSP-0002 replaced by the shipped BSP-0004: its label, then the new one's, then set up when heard.
        beacons.selectAndMark(plan.getDevice(302), true);
        chooseAction(main, 302, "Replace");
        scanLabel(main, "BSP-0002");
        scanLabel(main, "BSP-0004");
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to replace selected Beacon with beacon BSP-0004 ?", message(replace));
        replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hear(() -> "Device checked. Replacement succeeded".equals(ShadowToast.getTextOfLatestToast()), 4);
        assertEquals("Device checked. Replacement succeeded", ShadowToast.getTextOfLatestToast());

        // BSP-0001's batteries replaced: once agreed, the configuration service sets it up when it is heard.
        beacons.selectAndMark(plan.getDevice(301), true);
        chooseAction(main, 301, "Replace battery");
        scanLabel(main, "BSP-0001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hear(() -> "Device checked. Batteries replaced on BSP-0001".equals(ShadowToast.getTextOfLatestToast()), 1);
        assertEquals("Device checked. Batteries replaced on BSP-0001", ShadowToast.getTextOfLatestToast());

        // The next sync deletes BSP-0003 from the cloud's plan, puts BSP-0004 in BSP-0002's place and records the
        // replacement, and dates BSP-0001's batteries today.
        // The cloud writes the plan, then the replacements, then the batteries: wait for all three.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        main.getController().synchronizeData();
        assertTrue(AppTestSupport.await(() -> !cloudFile("sites/101/plan_bluespots.json").contains("\"BSP-0003\"")
                && cloudFile("sites/101/beacon_replacements.json").contains("\"BSP-0004\"")
                && cloudFile("beacons.json").contains("\"battery_date\": \"" + today + "\""), 10000));
        JSONArray cloudPlan = new JSONArray(cloudFile("sites/101/plan_bluespots.json"));
        assertEquals(2, cloudPlan.length());
        assertEquals("BSP-0004", cloudPlan.getJSONObject(1).getString("label"));
        JSONArray replacements = new JSONArray(cloudFile("sites/101/beacon_replacements.json"));
        JSONObject replacement = replacements.getJSONObject(replacements.length() - 1);
        assertEquals("BSP-0002", replacement.getString("old_label"));
        assertEquals("BSP-0004", replacement.getString("new_label"));
        assertEquals(today, new JSONArray(cloudFile("beacons.json")).getJSONObject(0).getString("battery_date"));
    }

    /** The beacon's action list, as the beacon panel's Actions tab shows it: the action's row tapped. */
    private static void chooseAction(MainView main, int beacon, String action) {
        app.beacon.ui2.BeaconItemsFragment items = app.beacon.ui2.BeaconItemsFragment.newInstance(beacon, false);
        main.getSupportFragmentManager().beginTransaction().add(items, "actions").commitNow();
        android.widget.ListView list = items.getView().findViewById(StringRes.item_list);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            offered.append(((app.beacon.NamedHandler) list.getAdapter().getItem(i)).getName()).append(';');
            if (action.equals(((app.beacon.NamedHandler) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(offered.toString(), offered.toString().contains(action + ";"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aHeardBeaconsInfoButtonInTheListShowsItsActionsAndDetails() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Infra. Install");
        BluespotPack plan = main.getController().getBeaconManager().getBeaconList();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        hear(() -> plan.getDevice(301).isSeen(), 1);
        BeaconFilterFragment2 filters = ReflectionHelpers.getField(main, "calibrationFragment");
        filters.setSearchQuery("bsp-0001");
        AppTestSupport.settle(300);
        RecyclerView list = main.findViewById(StringRes.beaconList);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.cardSecondaryButton).performClick();
        ShadowLooper.idleMainLooper();

        // The tabs of BSP-0001 (id 301): its actions in this install mode, then its details, seen today.
        BeaconTabsFragment tabs = (BeaconTabsFragment) main.getSupportFragmentManager().findFragmentByTag("301");
        TabLayout tabBar = tabs.getView().findViewById(app.res.R.id.sliding_tabs);
        assertEquals("Actions", String.valueOf(tabBar.getTabAt(0).getText()));
        assertEquals("Infos", String.valueOf(tabBar.getTabAt(1).getText()));
        ListView actions = tabs.getView().findViewById(StringRes.item_list);
        assertEquals(plan.getDevice(301).getActions().size(), actions.getAdapter().getCount());
        View details = tabs.getChildFragmentManager().getFragments().get(1).getView();
        assertTrue(String.valueOf(((TextView) details.findViewById(StringRes.beacon_id)).getText()).endsWith(" 301"));
        String today = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH).format(new Date());
        assertTrue(String.valueOf(((TextView) details.findViewById(StringRes.last_seen)).getText()).endsWith(today));
        // Heard again while picked, it shows its iBeacon id (the site's UUID, major 1, minor 1) and signal live.
        hear(() -> "Minor: 1".contentEquals(((TextView) details.findViewById(StringRes.info_minor)).getText()), 1);
        assertEquals("Major: 1", String.valueOf(((TextView) details.findViewById(StringRes.info_major)).getText()));
        assertEquals("-60", String.valueOf(((TextView) details.findViewById(StringRes.info_status)).getText()));

        // Its last action, Remove, closes the tabs and, once its label is scanned, asks to delete it.
        int remove = actions.getAdapter().getCount() - 1;
        actions.performItemClick(actions.getChildAt(remove), remove, remove);
        AppTestSupport.settle(300);
        assertFalse(tabs.isAdded());
        scanLabel(main, "BSP-0001");
        assertEquals("Do you want to delete beacon BSP-0001 ?", message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    private static void bluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /** The device-type chooser shown for a new device: the type's radio button, then OK. */
    private static void chooseType(BeaconDevice.BeaconType type) {
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && AppTestSupport.findView(shown.getWindow().getDecorView(), RadioButton.class, type.toString()) != null) chooser = (AlertDialog) shown;
        }
        AppTestSupport.findView(chooser.getWindow().getDecorView(), RadioButton.class, type.toString()).performClick();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(chooser.isShowing());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private static String cloudFile(String path) {
        try {
            return new String(Files.readAllBytes(AppTestSupport.cloudData.resolve(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The barcode button opens the scanner; it returns the label read. */
    private static void scanLabel(MainView main, String label) throws InterruptedException {
        main.findViewById(IdRes.barcode_button).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent scan;
        do {
            scan = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (!CaptureView.class.getName().equals(scan.getComponent() == null ? null : scan.getComponent().getClassName()));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", label));
        AppTestSupport.settle(300);
    }


    /** The SDK's BLE scans hear the site's beacons n (BSP-000n, minor n) together, once a push period, until the condition holds. */
    private static void hear(BooleanSupplier until, int... beacons) throws InterruptedException {
        ScanResult[] results = new ScanResult[beacons.length];
        for (int b = 0; b < beacons.length; b++) {
            results[b] = BackgroundTestSupport.iBeacon("C0:00:00:01:00:0" + beacons[b], beacons[b]);
        }
        BackgroundTestSupport.hear(until, results);
    }
}
