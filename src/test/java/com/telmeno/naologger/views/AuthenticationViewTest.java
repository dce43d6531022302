/*
 * Drives the launcher activity under Robolectric against a cloud server that
 * AppTestSupport.launchWithCloud starts for each test. start builds the launcher and accepts its
 * Bluetooth-enable request. signIn fills the form and clicks sign-in. siteNames reads the sites
 * that the sign-in loaded into the SiteHolder singleton. One test checks that a remembered account
 * is pre-filled on the next start and that the offline question leads on to the site list. The
 * other checks form validation, a refused password and an unreachable server, none of which opens
 * the site list.
 */
package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.R;

import app.beacon.SdkConfig;
import app.meltera.SiteHolder;
import cloud.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Start and sign-in on the launcher against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationViewTest {

    /**
     * Handle returned by launchWithCloud; eachFaultShowsItsMessage passes it to CloudServer.stop
     * to make the server unreachable for the last sign-in.
     */
    private String cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppTestSupport.launchWithCloud();
    }

    /** Opens the launcher and answers the system's Bluetooth-enable request, as the user does at the start. */
    static AuthenticationView start() throws Exception {
        AuthenticationView view = Robolectric.buildActivity(AuthenticationView.class).setup().get();
        AppTestSupport.settle(100);
        // getNextStartedActivity returns the oldest intent this activity started that has not yet
        // been read, so the enable request must be the launcher's first started activity.
        Intent enable = shadowOf(view).getNextStartedActivity();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", enable.getAction());
        // Returning RESULT_OK with no data stands for the user accepting; without a result the
        // launcher would still be waiting on the request.
        shadowOf(view).receiveResult(enable, Activity.RESULT_OK, null);
        AppTestSupport.settle(100);
        return view;
    }

    /** The form (fields and button) is enabled once a delegate code is typed, so the user types one first. */
    static void signIn(AuthenticationView view, String user, String password) throws Exception {
        ((EditText) view.findViewById(R.id.delegate_field)).setText("team-a");
        ((EditText) view.findViewById(R.id.user_field)).setText(user);
        ((EditText) view.findViewById(R.id.password_field)).setText(password);
        view.findViewById(R.id.sign_in_button).performClick();
        // A longer settle than after startup, so the round trip to the cloud server and any
        // resulting dialog or activity start have time to finish.
        AppTestSupport.settle(1000);
    }

    /**
     * Collects each site's storage key; getSites yields plain Objects, so each one is cast to
     * SdkConfig.
     */
    static List<String> siteNames() {
        List<String> names = new ArrayList<>();
        for (Object site : SiteHolder.getInstance().getSites()) {
            names.add(((SdkConfig) site).getStorageKey());
        }
        return names;
    }

    @Test
    public void signInOpensTheSiteListAndRemembersTheAccount() throws Exception {
        AuthenticationView view = start();
        ((CheckBox) view.findViewById(R.id.remember_checkbox)).setChecked(true);
        // The checkbox is ticked before signing in, so the launcher stores the account that the
        // second start reads back.
        signIn(view, "surveyor@example.com", "survey-pass");

        assertNotNull(AppTestSupport.startedFor(view, SiteSelectionView.class));
        assertTrue(siteNames().contains("Harbour Office") && siteNames().contains("Depot North"));
        // No alert at all means the sign-in raised no error dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second launcher in the same test stands for the app being opened again with the stored
        // account.
        AuthenticationView again = start();
        assertEquals("surveyor@example.com", ((EditText) again.findViewById(R.id.user_field)).getText().toString());
        assertEquals("survey-pass", ((EditText) again.findViewById(R.id.password_field)).getText().toString());
        // With remembered credentials the launcher asks "Work offline?"; pressing the negative
        // button must still lead to the site list.
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Work offline?", shadowOf(offline).getMessage().toString());
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(1000);
        assertNotNull(AppTestSupport.startedFor(again, SiteSelectionView.class));
    }

    @Test
    public void eachFaultShowsItsMessage() throws Exception {
        AuthenticationView view = start();
        EditText user = view.findViewById(R.id.user_field);
        EditText password = view.findViewById(R.id.password_field);

        // Each call overwrites all three fields, so only one input is wrong at a time; these three
        // are refused by the form itself, with an error on the field concerned.
        signIn(view, "surveyor@example.com", "abc");
        assertEquals(view.getString(R.string.error_invalid_password), password.getError().toString());
        signIn(view, "surveyor", "survey-pass");
        assertEquals(view.getString(R.string.error_invalid_email), user.getError().toString());
        signIn(view, "", "survey-pass");
        assertEquals(view.getString(R.string.error_field_required), user.getError().toString());
        // No alert so far shows that the three refusals never reached the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A well-formed but wrong password does reach the server, and its refusal comes back as an
        // alert with the server's text.
        signIn(view, "surveyor@example.com", "wrong-pass");
        assertEquals("Invalid email or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With the server stopped, the same valid credentials that worked before now give the
        // network error.
        CloudServer.stop(cloud);
        signIn(view, "surveyor@example.com", "survey-pass");
        assertEquals(view.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither failure started SiteSelectionView.
        assertNull(AppTestSupport.startedFor(view, SiteSelectionView.class));
    }
}
