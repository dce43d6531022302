/*
 * Checks the site list and its hand-offs to MainView through AppTestSupport helpers, which sign
 * in, open the list, choose a site, key and mode, and keep the built activity controllers and
 * MainView's intent in static fields. Results travel back by hand through callOnActivityResult:
 * MainView's code 2 brings the list back, while code 1 finishes the list too, and the launcher
 * then stays up with the account filled in. Other tests rewrite the cloud server's data files to
 * force a missing-key error, switch the server config to offline, and clear the session singletons
 * to see where MainView sends the user. confirm polls the shown dialogs for an exact message and
 * presses the positive button.
 */
package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;

import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Choosing a site, its API key and a mode opens MainView; MainView's results lead back or out; site errors. */
@RunWith(RobolectricTestRunner.class)
public class SiteSelectionViewTest {

    @Test
    public void secondSiteWithKeyAndModeOpensMainView() throws Exception {
        // Index 1 is the second site in the list; the two strings name the application and the
        // mode to choose.
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Graph Edit");

        assertFalse(main.isFinishing());
        assertEquals("Harbour Office", SiteHolder.getInstance().getCurrentSite().getStorageKey());
        assertEquals("Harbour production", NaoApplication.current.getName());
        assertEquals("Graph Edit", main.getCurrentMode());
        // The intent that started MainView carries the BETA environment.
        assertEquals("BETA", AppTestSupport.mainViewIntent.getStringExtra("ENVIRONMENT"));
        assertNotNull(main.getController());
        assertNotNull(main.getController().getBeaconManager().getView());
    }

    @Test
    public void result2ComesBackToTheListAndExitLandsOnTheLauncher() throws Exception {
        AuthenticationView auth = AppTestSupport.signIn();
        SiteSelectionView sites = AppTestSupport.openSiteSelection();
        MainView main = AppTestSupport.openMainView(sites, 0, "Depot production", "Evaluation");

        // exitToMenu finishes MainView with result code 2, as the next assertions check.
        main.getController().exitToMenu();
        AppTestSupport.settle(100);
        assertTrue(main.isFinishing());
        assertEquals(2, shadowOf(main).getResultCode());
        // MainView is torn down before the list gets its result and restarts, the order Android
        // follows when returning to an earlier activity.
        AppTestSupport.mainView.pause().stop().destroy();
        shadowOf(sites).callOnActivityResult(1, 2, null);
        AppTestSupport.siteSelection.restart().resume();
        assertFalse(sites.isFinishing());

        main = AppTestSupport.openMainView(sites, 0, "Depot production", "Calibration");
        assertEquals("Calibration", main.getCurrentMode());
        // Back while a MainView's map is still loading (its controller comes with the map) leaves that screen.
        MainView loading = Robolectric.buildActivity(MainView.class, AppTestSupport.mainViewIntent).create().get();
        loading.onBackPressed();
        assertTrue(loading.isFinishing());
        // Back on a loaded MainView asks first; confirming finishes it with result code 1.
        main.onBackPressed();
        confirm(main.getString(R.string.exit_message));
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(main).getResultCode());
        // Code 1 makes the list finish as well, and the launcher then receives RESULT_CANCELED.
        shadowOf(sites).callOnActivityResult(1, 1, null);
        assertTrue(sites.isFinishing());
        shadowOf(auth).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(auth.isFinishing());
        // The launcher keeps the signed-in account in its user field.
        assertEquals("surveyor@example.com", ((TextView) auth.findViewById(R.id.user_field)).getText().toString());
    }

    @Test
    public void noKeysAndCommunicationErrorsShowTheirMessageAndTheListStaysUsable() throws Exception {
        AppTestSupport.signIn();
        // An empty key list for site 102 makes tapping index 0 fail with "No apikey found", so
        // index 0 is site 102.
        Files.write(AppTestSupport.cloudData.resolve("sites/102/api_keys.json"), "[]".getBytes(StandardCharsets.UTF_8));
        SiteSelectionView sites = AppTestSupport.openSiteSelection();

        AppTestSupport.tapSite(sites, 0);
        confirm("Error downloading: No apikey found");

        // signed in offline (the launcher's offline choice), a site never downloaded can't be opened
        SettingsHolder.getInstance().getServerConfig().setOffline(true);
        AppTestSupport.tapSite(sites, 1);
        // Offline, a site whose data was never downloaded gives the communication error instead of
        // a key choice.
        confirm(sites.getString(R.string.communicationError));

        SettingsHolder.getInstance().getServerConfig().setOffline(false);
        AppTestSupport.tapSite(sites, 1);
        // Back online, the same site reaches the dialog holding the key spinner; the download may
        // take a while, hence the 20 s limit.
        assertTrue(AppTestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.api_key_spinner) != null, 20000));
    }

    @Test
    public void mainViewWithoutItsSessionGoesBackThroughTheListOrToTheLauncher() throws Exception {
        AppTestSupport.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainView.class)
                .putExtra("ENVIRONMENT", "BETA").putExtra("MODE", "Calibration");

        // the process was restarted: no application picked, no sites; the list restores the saved sign-in
        NaoApplication.current = null;
        SiteHolder.getInstance().setSites(new ArrayList());
        MainView main = Robolectric.buildActivity(MainView.class, intent).create().get();
        assertTrue(main.isFinishing());
        Intent back = AppTestSupport.startedFor(main, SiteSelectionView.class);
        // The is_recreated extra tells the list it was opened to restore the saved sign-in.
        assertTrue(back.getBooleanExtra("is_recreated", false));
        Robolectric.buildActivity(SiteSelectionView.class, back).setup();
        // Setting up the list from that intent restores both sites.
        assertEquals(2, SiteHolder.getInstance().getSites().size());

        // no server configuration: back to the launcher
        NaoApplication.current = new NaoApplication(0, "Depot production", "svc-depot-prod-21c9", "dbg-depot-21c9");
        // With an application picked but no server config, MainView finishes and goes to the
        // launcher instead.
        SettingsHolder.getInstance().setServerConfig(null);
        main = Robolectric.buildActivity(MainView.class, intent).create().get();
        assertTrue(main.isFinishing());
        assertNotNull(AppTestSupport.startedFor(main, AuthenticationView.class));
    }

    /** Waits for the shown dialog with that message and presses its positive button. */
    private static void confirm(String message) throws InterruptedException {
        // A one-element array lets the lambda hand back the dialog, since captured locals must be
        // effectively final.
        Dialog[] found = new Dialog[1];
        AppTestSupport.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Dialogs that are no longer showing are skipped, so an earlier dialog with the
                // same text is not pressed again; with several matches the last one wins.
                TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
                if (text != null && message.equals(text.getText().toString())) found[0] = dialog;
            }
            return found[0] != null;
        }, 20000);
        // await's own result is ignored; this assertion fails instead and lists every shown
        // message to ease diagnosis.
        assertNotNull("no dialog \"" + message + "\" in " + AppTestSupport.shownMessages(), found[0]);
        // android.R.id.button1 is the positive button of an AlertDialog.
        found[0].findViewById(android.R.id.button1).performClick();
        AppTestSupport.settle(100);
    }
}
