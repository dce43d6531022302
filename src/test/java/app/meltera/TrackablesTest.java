package app.meltera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import app.beacon.GeoPoint;
import app.beacon.LocationFix2;
import app.beacon.TagChip;
import app.map.overlay.MapPainter;
import app.res.IdRes;
import app.res.StringRes;

import cloud.CloudServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.FluentConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Trackables on site 101 (two in the cloud's data): logging both reaches the cloud, and the positions its MQTT broker
 * publishes (JSON or MessagePack) move them on the map; a label that matches nothing and missing MQTT settings; the
 * trackables tab's MAC-range and watch chips.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackablesTest {

    private Server broker;
    private int port;
    private Path data;

    @Before
    public void prepareCloudAndBroker() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        broker = new Server();
        broker.startServer(new FluentConfig().host("127.0.0.1").port(port).allowAnonymous().disablePersistence()
                .disableTelemetry().build());
        // The cloud's copy of the sample: site 101's mqtt block points at this broker; two of its trackables stay.
        data = CloudServer.copyOfSample();
        JSONObject site = new JSONObject(read("sites/101/site.json"));
        site.getJSONObject("mqtt").put("endpoint", "127.0.0.1").put("port", port);
        write("sites/101/site.json", site.toString());
        JSONArray trackables = new JSONArray(read("sites/101/trackables.json"));
        trackables.remove(2);
        write("sites/101/trackables.json", trackables.toString());
        AppTestSupport.nextCloudData = data;
    }

    @After
    public void stopBroker() {
        broker.stopServer();
    }

    @Test
    public void loggingBothReachesTheCloudAndPublishedPositionsMoveThemOnTheMap() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Tracking");
        TrackableController trackables = main.getController().getTrackableManager();
        assertEquals(2, trackables.getTrackableCount());

        // Tracking mode shows the panel's search; a long press on it offers to log every trackable.
        AutoCompleteTextView search = main.findViewById(StringRes.search_field);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.await(() -> logging(0) && logging(1), 10000));
        assertTrue(AppTestSupport.await(trackables::isSyncing, 10000));

        MapPainter map = main.getMapViewInstance().getCurrentBaseLayer();
        LocationFix2 forklift = trackables.getTrackableStore().findById(1);
        LocationFix2 pallet = trackables.getTrackableStore().findById(2);
        float[] forkliftBefore = map.toScreen(forklift.getPoint());
        float[] palletBefore = map.toScreen(pallet.getPoint());

        // JSON for the forklift: it moves to the published place, the pallet stays.
        publish(("[{\"tag_id\":1,\"trigger\":\"position\",\"lon\":5.37005,\"lat\":43.29602,\"alt\":0,\"loc_updated_at\":\""
                + System.currentTimeMillis() + "\",\"loc_uncertainty\":1.5,\"debug_enabled\":true,\"zone_ids\":[]}]")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(AppTestSupport.await(() -> forklift.getPoint().getLongitude() == 5.37005, 10000));
        float[] forkliftAfter = map.toScreen(forklift.getPoint());
        assertArrayEquals(map.toScreen(new GeoPoint(5.37005, 43.29602, 0)), forkliftAfter, 0.01f);
        assertFalse(forkliftAfter[0] == forkliftBefore[0] && forkliftAfter[1] == forkliftBefore[1]);
        assertArrayEquals(palletBefore, map.toScreen(pallet.getPoint()), 0.01f);

        // MessagePack for the pallet.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Packer packer = new MessagePack().createPacker(bytes);
        packer.writeArrayBegin(1).writeMapBegin(7);
        packer.write("tag_id").write(2).write("lon").write(5.37012).write("lat").write(43.29608).write("alt").write(0);
        packer.write("loc_updated_at").write(String.valueOf(System.currentTimeMillis())).write("loc_uncertainty").write(3.0);
        packer.write("zone_ids").writeArrayBegin(0).writeArrayEnd();
        packer.writeMapEnd().writeArrayEnd();
        publish(bytes.toByteArray());
        assertTrue(AppTestSupport.await(() -> pallet.getPoint().getLongitude() == 5.37012, 10000));
        assertArrayEquals(map.toScreen(new GeoPoint(5.37012, 43.29608, 0)), map.toScreen(pallet.getPoint()), 0.01f);
        AppTestSupport.screenshot(main, "trackables.png");

        // The search finds a trackable by name, and by tracking ID once the switch is flipped.
        search.setText("Forklift 1");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, trackables.getSelectedTrackable().getId());
        ((Switch) main.findViewById(com.telmeno.naologger.R.id.mode_switch)).toggle();
        search.setText("T-0002");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, trackables.getSelectedTrackable().getId());

        // The panel's info button shows the tab bar with the trackables tab; picked, it shows their list.
        main.findViewById(StringRes.info_button).performClick();
        AppTestSupport.settle(300);
        TabLayout tabs = main.findViewById(IdRes.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, tabs.getTabAt(2).view.getVisibility());
        tabs.getTabAt(2).view.performClick();
        AppTestSupport.settle(300);
        ViewPager pager = main.findViewById(IdRes.view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(app.res.R.id.beaconList).isShown());
    }

    @Test
    public void unknownLabelAndMissingMqttSettingsAreReported() throws Exception {
        JSONObject site = new JSONObject(read("sites/101/site.json"));
        site.remove("mqtt");
        write("sites/101/site.json", site.toString());
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Tracking");
        TrackableController trackables = main.getController().getTrackableManager();

        // A scanned label that is no trackable's name or MAC.
        main.findViewById(IdRes.barcode_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "TAG:AB:CD:EF:00:00:99,1"));
        AppTestSupport.settle(100);
        assertTrue(ShadowToast.showedToast("No devices found! for AB:CD:EF:00:00:99"));

        // Without MQTT settings the logging command still reaches the cloud, but nothing is followed.
        trackables.initializeLogging();
        assertTrue(AppTestSupport.await(() -> logging(0) && logging(1), 10000));
        AppTestSupport.settle(500);
        assertFalse(trackables.isSyncing());

        // 21 minutes after the last connect, a failed connect asks the cloud for the settings again; the account has
        // lost the site meanwhile, so the cloud gives none.
        MqttTracker tracker = (MqttTracker) field(trackables, "syncScheduler");
        Pair last = (Pair) field(tracker, "lastConnection");
        setField(tracker, "lastConnection", new Pair<>(last.first, new Date(System.currentTimeMillis() - 21 * 60000L)));
        JSONArray accounts = new JSONArray(read("accounts.json"));
        accounts.getJSONObject(0).put("site_ids", new JSONArray().put(102));
        write("accounts.json", accounts.toString());
        tracker.onConnectFailure("timed out");
        assertTrue(AppTestSupport.await(() -> ShadowToast.showedToast("onConnectionFailure: Issue getting MqttInfo"), 10000));
    }

    @Test
    public void macRangeAndWatchChipsFilterTheTrackablesTab() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Tracking");

        // A scanned MAC range opens the trackables tab with its chip; of the two tags heard, the list shows the one
        // within the range.
        scanLabel(main, "TAG:00:00:00:00:01:00-00:00:00:00:01:0A,1");
        ViewPager pager = main.findViewById(IdRes.view_pager);
        assertEquals(2, pager.getCurrentItem());
        View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
        ViewGroup chips = tab.findViewById(app.res.R.id.selectedChips);
        assertEquals("00:00:00:00:01:00-00:00:00:00:01:0A", ((TagChip) chips.getChildAt(0)).getText().toString());
        TextView shown = tab.findViewById(app.res.R.id.resultsText);
        hearTagsUntil(shown, "1/1");
        RecyclerView list = tab.findViewById(app.res.R.id.beaconList);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Forklift 1", ((TextView) list.getChildAt(0).findViewById(app.res.ViewIds.cardName)).getText().toString());

        // A second range holds the pallet: both ranges count.
        scanLabel(main, "TAG:00:00:00:00:01:0B-00:00:00:00:01:0F,1");
        hearTagsUntil(shown, "2/2");
        assertEquals("2/2", shown.getText().toString());

        // The watch chip from the filter panel: neither is logging, so the list empties; closing the chip brings them
        // back.
        tab.findViewById(app.res.R.id.toggle_button).performClick();
        TagChip watched = AppTestSupport.findView(tab, TagChip.class, "Watched");
        watched.performClick();
        tab.findViewById(app.res.R.id.clearButton).performClick();
        AppTestSupport.settle(300);
        assertEquals("0/2", shown.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        watched.performCloseIconClick();
        AppTestSupport.settle(300);
        assertEquals("2/2", shown.getText().toString());
    }

    /** A label read by the barcode button's scanner. */
    private static void scanLabel(MainView main, String label) throws InterruptedException {
        main.findViewById(IdRes.barcode_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", label));
        AppTestSupport.settle(300);
    }

    /**
     * The BLE scans hear the forklift's and the pallet's tags (no beacons of the site's plan), once a push period, until
     * the list counts this.
     */
    private static void hearTagsUntil(TextView shown, String count) throws InterruptedException {
        BackgroundTestSupport.hear(() -> count.equals(shown.getText().toString()),
                BackgroundTestSupport.iBeacon("00:00:00:00:01:0A", 10), BackgroundTestSupport.iBeacon("00:00:00:00:01:0B", 11));
    }

    private void publish(byte[] payload) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // Retained, so that a subscription still on its way gets it too.
        client.publish("sites/101/trackables", payload, 1, true);
        client.disconnect();
    }

    /** Whether the cloud's trackable at this index is logging (its debug flag). */
    private boolean logging(int index) {
        try {
            return new JSONArray(read("sites/101/trackables.json")).getJSONObject(index).getBoolean("debug_enabled");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private String read(String file) {
        try {
            return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void write(String file, String text) throws Exception {
        Files.write(data.resolve(file), text.getBytes(StandardCharsets.UTF_8));
    }
}
