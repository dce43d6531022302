/*
 * Tests that open a site the way the site list does and check what the sync stores, loads and
 * uploads, run against a local cloud server started by AppTestSupport.launchWithCloud whose files
 * live under cloudData. Before each test, signIn signs in, builds the site list from the intent
 * the authentication activity started, and waits for the positioning service's context. openSite
 * calls SiteSyncController.attach(siteView).onAccountSelected for the site with id 101, then polls
 * the main looper until a new showing AlertDialog appears, which is either the key picker or an
 * error. Tests edit files under cloudData between syncs to change what the server answers, then
 * read back the map config that ContextHolder holds. signInAgain clears SiteHolder's sites and
 * waits for them to come back, so it has to run before a second openSite.
 */
package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import app.batch.BatchCallback;
import app.batch.BatchRunner;
import app.beacon.BeaconDevice;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.SdkConfig;
import app.maps.BluespotPack;
import app.json.StoragePaths;
import app.maps.Survey;
import app.res.IdRes;
import app.meltera.ContextHolder;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;
import cloud.CloudServer;

/**
 * Site sync: signed in through AppConfigHolder against the cloud replacement, a site is opened the way the site
 * list opens it (SiteSyncController.onAccountSelected, then the chosen application), and its pending uploads go out
 * through the tasks MainController's sync runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteSyncControllerTest {

    /**
     * Address returned by launchWithCloud; the refused-sync test passes it to CloudServer.stop to
     * take the server down mid-test.
     */
    private String url;
    /**
     * Directory of files the cloud server serves and writes; tests rewrite files here to change
     * its answers and read them back to check uploads.
     */
    private Path cloudData;
    /**
     * Authentication activity: its next started intent builds the site list, and signInAgain hands
     * it to AppConfigHolder.
     */
    private AuthenticationView auth;
    /**
     * Site list activity that SiteSyncController attaches to in openSite.
     */
    private SiteSelectionView siteView;

    @Before
    public void signIn() throws Exception {
        // cloudData is read only after this call, once AppTestSupport has set it for the server
        // just started.
        url = AppTestSupport.launchWithCloud();
        cloudData = AppTestSupport.cloudData;
        auth = Robolectric.buildActivity(AuthenticationView.class).setup().get();
        // Fills SiteHolder's site list; the site list activity below is built from the intent the
        // authentication screen started.
        signInAgain();
        // Kept on AppTestSupport as well, which the drawer test hands siteView back to through
        // openMainView.
        AppTestSupport.siteSelection = Robolectric.buildActivity(SiteSelectionView.class, shadowOf(auth).getNextStartedActivity());
        siteView = AppTestSupport.siteSelection.setup().get();
        // The user taps a site once the list has connected to the positioning service.
        for (int i = 0; i < 200 && (NaoServiceManager.getService() == null || NaoServiceManager.getService().getNaoContext() == null); i++) {
            // Idling runs the callbacks posted to the main thread; the sleep gives background work
            // time between rounds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void openingASiteStoresAndLoadsItsFloorsBeaconsAndGraph() throws Exception {
        // On success the dialog that ends the sync is the application key picker, checked by its
        // title.
        AlertDialog picker = openSite();
        assertEquals("Select apiKey", shadowOf(picker).getTitle().toString());

        // The site's first measurement is its building, a RouteNetwork, as loaded by the sync just
        // run.
        RouteNetwork building = (RouteNetwork) ContextHolder.getInstance().getMapConfig().getMeasurements().get(0);
        // Site 101 is served with two floors; each must have a non-empty indoor plan file plus a
        // local georeference and outdoor layer.
        assertEquals(2, building.getLevels().size());
        for (LevelNode level : (List<LevelNode>) building.getLevels()) {
            assertTrue(new File(level.getIndoorBridge().getLocalPath()).length() > 0);
            assertTrue(level.getIndoorBridge().getGeoreference().existsLocally());
            assertTrue(level.getOutdoorBridge().existsLocally());
        }
        // Five graph nodes and three beacons are expected from the served site data.
        assertEquals(5, building.getLevelInfo().getNodes().size());
        assertEquals(3, building.getLocator().getBeacons().size());

        // The chosen application's data is synced too, and the site is ready for a mode.
        Spinner keys = picker.findViewById(IdRes.apiKeySpinner);
        // Picks the last row whose label starts with "Harbour production"; if no row matches, the
        // spinner keeps its current choice.
        for (int i = 0; i < keys.getCount(); i++) {
            if (keys.getItemAtPosition(i).toString().startsWith("Harbour production")) {
                keys.setSelection(i);
            }
        }
        // Confirming the key syncs that application's data; awaitDialog() then waits for a dialog
        // other than the picker, here the mode question.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("What do you want to do?", shadowOf(awaitDialog()).getTitle().toString());
    }

    @Test
    public void aSecondSyncFetchesOnlyWhatChanged() throws Exception {
        openSite();
        RouteNetwork before = (RouteNetwork) ContextHolder.getInstance().getMapConfig().getMeasurements().get(0);
        // Indoor plan of the first floor as the first sync stored it.
        File plan = new File(((LevelNode) before.getLevels().get(0)).getIndoorBridge().getLocalPath());
        // Backdating it to 1000 ms lets the last assertion tell whether the second sync rewrote
        // this file.
        Files.setLastModifiedTime(plan.toPath(), FileTime.fromMillis(1000));
        Path graph = cloudData.resolve("sites/101/deployments/501/graphs/11.json");
        // Drops edge e1 from the served graph so the graph differs from the stored copy.
        Files.write(graph, new String(Files.readAllBytes(graph), StandardCharsets.UTF_8)
                .replace("{\"id\": \"e1\", \"n1\": \"1\", \"n2\": \"2\", \"t\": 0}, ", "").getBytes(StandardCharsets.UTF_8));
        // Dates the served graph a minute after now, so it is newer than what the first sync
        // stored.
        Files.setLastModifiedTime(graph, FileTime.fromMillis(System.currentTimeMillis() + 60000));

        // Clears and refills the site list so openSite taps a fresh site 101.
        signInAgain();
        openSite();

        RouteNetwork after = (RouteNetwork) ContextHolder.getInstance().getMapConfig().getMeasurements().get(0);
        // Two edges left once e1 is gone, so the changed graph was fetched again.
        assertEquals(2, after.getLevelInfo().getEdges().size());
        // Still 1000: the unchanged plan file was not downloaded again.
        assertEquals(1000, plan.lastModified());
    }

    @Test
    public void theDrawersSynchronizeWithNothingNewSaysEverythingIsUpToDate() throws Exception {
        // Goes all the way to the main view in Demo mode for the "Harbour production" application.
        MainView main = AppTestSupport.openMainView(siteView, 1, "Harbour production", "Demo");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_sync, 0);
        // Waits up to 60 s for the toast that reports nothing new to fetch or send.
        assertTrue(AppTestSupport.await(() -> "Everything up to date".equals(ShadowToast.getTextOfLatestToast()), 60000));
    }

    @Test
    public void pendingSeenBeaconsAndPlanReachTheCloud() throws Exception {
        openSite();
        Survey site = ContextHolder.getInstance().getMapConfig();
        BluespotPack pack = ((RouteNetwork) site.getMeasurements().get(0)).getLocator();
        // Marks a beacon of the pack seen now, which queues a seen-beacon request for the next
        // sync.
        pack.markSeen(new long[] {65538}, System.currentTimeMillis());
        BeaconDevice tagged = pack.findByName("BSP-0002");
        // Tags BSP-0002 and saves both the device and the pack's entry, so the plan upload carries
        // the new tag.
        tagged.addTag("corridor");
        tagged.save();
        pack.saveBeacon(tagged);

        // The pack's part of MainController.synchronizeData: seen beacons first, then the plan.
        List batch = new ArrayList(pack.getRequests());
        batch.add(pack.createUpdateTask());
        // -1 stands for "not finished"; onBatchComplete overwrites it with the batch result, which
        // the loop below waits for.
        final int[] failed = {-1};
        new BatchRunner(new BatchCallback() {
            @Override
            public void onProgress(int percentage) { }

            @Override
            public void onBatchComplete(int result, List failures) {
                failed[0] = result;
            }
        }, batch).start();
        // Polls up to 200 rounds of 50 ms for the batch to report.
        for (int i = 0; i < 200 && failed[0] < 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // A result of 0 is what this test expects once every request in the batch has gone
        // through.
        assertEquals(0, failed[0]);
        String inventory = new String(Files.readAllBytes(cloudData.resolve("beacons.json")), StandardCharsets.UTF_8);
        // The prefix match on today's UTC date accepts whatever the server writes after the date.
        assertTrue(inventory.contains("last_seen_at\": \"" + java.time.LocalDate.now(java.time.ZoneOffset.UTC)));
        String cloudPlan = new String(Files.readAllBytes(cloudData.resolve("sites/101/plan_bluespots.json")), StandardCharsets.UTF_8);
        assertTrue(cloudPlan.contains("\"corridor\""));
        // After the sync the layers are loaded again (MainController.synchronizeData): nothing is left to send.
        ContextHolder.getInstance().refresh();
        assertFalse(pack.needsSync());
    }

    @Test
    public void aRefusedSyncOrNoNetworkShowsTheErrorAndKeepsTheStoredData() throws Exception {
        openSite();
        Survey site = ContextHolder.getInstance().getMapConfig();
        File zones = new File(site.getLabelLayer().getLocalPath());
        File plan = new File(((RouteNetwork) site.getMeasurements().get(0)).getLocator().getLocalPath());
        // Copies of the stored zone and plan files, compared byte for byte after each failed sync.
        byte[] storedZones = Files.readAllBytes(zones.toPath());
        byte[] storedPlan = Files.readAllBytes(plan.toPath());

        // The account loses the site: the cloud refuses its files.
        Path accounts = cloudData.resolve("accounts.json");
        // Removes site 101 from the account's sites, so the server refuses its files.
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replace("[101, 102]", "[102]").getBytes(StandardCharsets.UTF_8));
        String refused = shadowOf(openSite()).getMessage().toString();
        // The error names the zone file, the download that was refused.
        assertTrue(refused, refused.startsWith("Error downloading") && refused.contains(zones.getName()));
        assertArrayEquals(storedZones, Files.readAllBytes(zones.toPath()));
        assertArrayEquals(storedPlan, Files.readAllBytes(plan.toPath()));

        // With the server stopped the download fails on the network instead of being refused.
        CloudServer.stop(url);
        String offline = shadowOf(openSite()).getMessage().toString();
        assertTrue(offline, offline.startsWith("Error downloading"));
        assertArrayEquals(storedZones, Files.readAllBytes(zones.toPath()));
        assertArrayEquals(storedPlan, Files.readAllBytes(plan.toPath()));

        // Signed in offline, the site's cached application list lost: the error shows, not endless loading.
        SettingsHolder.getInstance().getServerConfig().setOffline(true);
        assertTrue(new File(StoragePaths.cookieFilePath("101")).delete());
        // The offline failure must end in this exact error dialog rather than a sync that never
        // ends.
        assertEquals("Error downloading: Cached application list unavailable", shadowOf(openSite()).getMessage().toString());
    }

    private void signInAgain() throws InterruptedException {
        // Cleared first so the wait below only ends once a new sign-in has filled the list again.
        SiteHolder.getInstance().getSites().clear();
        AppConfigHolder signIn = new AppConfigHolder(auth);
        signIn.saveCredentials("surveyor@example.com", "survey-pass", "");
        // showError is called right after saving credentials, before the wait for sites.
        signIn.showError("sign-in failed");
        // Up to 200 rounds of 50 ms; if no site arrives the method just returns and the test fails
        // later.
        for (int i = 0; i < 200 && SiteHolder.getInstance().getSites().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Taps site 101 as the site list does; the dialog that ends the sync: the key picker or the error. */
    private AlertDialog openSite() throws InterruptedException {
        // The dialog shown before the tap, so that awaitDialog ignores it and returns only one the
        // sync opens.
        Dialog seen = ShadowDialog.getLatestDialog();
        // Taps only site 101; if it is missing, nothing is tapped and awaitDialog throws after its
        // wait.
        for (Object site : SiteHolder.getInstance().getSites()) {
            if (((SdkConfig) site).getId() == 101) {
                SiteSyncController.attach(siteView).onAccountSelected((SdkConfig) site);
            }
        }
        return awaitDialog(seen);
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Waits for any dialog newer than the one showing now.
        return awaitDialog(ShadowDialog.getLatestDialog());
    }

    private static AlertDialog awaitDialog(Dialog seen) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s, idling the main looper each round.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded explicitly to skip the sync's
            // progress dialog and return the dialog that ends it.
            if (latest != seen && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(50);
        }
        // No new dialog within the wait fails the calling test.
        throw new AssertionError("no dialog after the sync");
    }
}
