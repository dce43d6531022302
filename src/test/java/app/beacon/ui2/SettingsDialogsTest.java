/*
 * Two tests drive the drawer's dialogs and the mode spinner of a main view opened through
 * AppTestSupport.openMainView. openFromDrawer selects a drawer item through
 * onNavigationItemSelected, drains the main looper and returns the view of the DialogFragment
 * tagged "Settings"; close dismisses that fragment and drains again, so each drawer dialog used
 * here is looked up under that one tag. The first test checks what Settings, Options and Key info
 * change in FilterSettings, Options and the controller's beacon statuses, then the header taps
 * that reveal the advanced block and what a main view rebuilt from saved state starts. The second
 * switches the mode to Calibration through its spinner and checks the icon.
 */
package app.beacon.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.auth.AppEnvironment;
import app.beacon.StatusInfo;
import app.options.Options;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringRes;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naologger.views.FilterSettings;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.SiteSelectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    private static View openFromDrawer(MainView main, int item) {
        // RoboMenuItem carries only the id, which is all onNavigationItemSelected is given here.
        main.onNavigationItemSelected(new RoboMenuItem(item));
        // Draining the main looper lets the fragment transaction run before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
        // If no fragment has the tag, dialog is null and this throws NullPointerException.
        return dialog.getView();
    }

    private static void close(MainView main) {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Settings")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOptionsAndTheUnlockChangeWhatTheCodeReads() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Infra. Install");
        // Reset before the first open, since the check below expects the advanced block hidden.
        FilterFragment.hiddenFeaturesEnabled = false;

        // Settings: the label and beacon layers off hide the map's overlays; a life-status filter
        // narrows which beacons the map and lists keep.
        View settings = openFromDrawer(main, IdRes.menu_settings);
        assertEquals(View.GONE, settings.findViewById(StringRes.advancedTitle).getVisibility());
        ((CheckBox) settings.findViewById(StringRes.labelLayerCheckBox)).performClick();
        ((CheckBox) settings.findViewById(StringRes.beaconLayerCheckBox)).performClick();
        assertFalse(FilterSettings.getInstance().showLabels);
        assertFalse(FilterSettings.getInstance().showPrimaryBeacons || FilterSettings.getInstance().showTertiaryBeacons);
        ExpandableListView lifeStatus = settings.findViewById(StringRes.lifeStatusList);
        // Group 0 expanded: its child i sits at flat position 1 + i (the header is 0), so child 1
        // is clicked at position 2.
        lifeStatus.expandGroup(0);
        List<StatusInfo> levels = main.getController().getBeacons();
        // Starts at 1, so every status except the first is clicked off and the first stays on.
        for (int i = 1; i < levels.size(); i++) {
            View row = lifeStatus.getExpandableListAdapter().getChildView(0, i, false, null, lifeStatus);
            lifeStatus.performItemClick(row, 1 + i, i);
        }
        assertTrue(levels.get(0).isEnabled());
        assertFalse(levels.get(1).isEnabled());
        close(main);

        // Options: switching the common option off stops the fix display when the dialog closes.
        Options.getInstance().commonOptionEnabled = true;
        View options = openFromDrawer(main, IdRes.menu_options);
        CheckBox common = options.findViewById(StringRes.commonOptionCheckbox);
        // Ends unchecked either way: checked takes one click; unchecked takes two, on then off.
        if (common.isChecked()) common.performClick(); else { common.performClick(); common.performClick(); }
        assertFalse(Options.getInstance().commonOptionEnabled);
        // Set on while the dialog is open; closing the dialog must clear it.
        FilterSettings.getInstance().showFix = true;
        close(main);
        assertFalse(FilterSettings.getInstance().showFix);

        // Key info shows the session's text.
        assertTrue(openFromDrawer(main, IdRes.menu_key_info) != null);
        // Key info opens under the same "Settings" tag, as an HtmlDialogFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Settings") instanceof HtmlDialogFragment);
        close(main);

        // Eight taps on the drawer header unlock the advanced block of Settings.
        View header = ((com.google.android.material.navigation.NavigationView) main.findViewById(IdRes.navigation_view)).getHeaderView(0);
        // Eight header taps, after which Settings shows its advanced block and the licensed
        // feature box.
        for (int i = 0; i < 8; i++) {
            header.performClick();
        }
        settings = openFromDrawer(main, IdRes.menu_settings);
        assertEquals(View.VISIBLE, settings.findViewById(StringRes.advancedTitle).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(StringRes.licensedFeatureCheckBox).getVisibility());

        // Turned with Settings and Key info open: the system rebuilds both dialogs, and the new
        // MainView goes back to the site list.
        main.openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection to fill the bundle as
        // the system would.
        ReflectionHelpers.callInstanceMethod(main, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        // A new main view created from the same intent and that saved state.
        MainView restored = Robolectric.buildActivity(MainView.class, main.getIntent()).create(state).get();
        // The restored main view starts the site list with "is_recreated" set to true.
        assertTrue(AppTestSupport.startedFor(restored, SiteSelectionView.class).getBooleanExtra("is_recreated", false));
    }

    @Test
    public void theModeSpinnerSwitchesTheModeAndItsIcon() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Tracking");
        ImageView icon = main.findViewById(IdRes.mode_icon);
        // Opened in Tracking mode, the icon comes from the TRACKING drawable.
        assertEquals(DrawableRes.TRACKING, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The mode button opens the spinner; Calibration on a site with trackables first asks to clear the attached ones.
        main.findViewById(IdRes.mode_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = main.findViewById(IdRes.mode_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Matches by string equality, so the spinner items must be the mode names themselves.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Calibration".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Gives the confirmation dialog time to show before its positive button is pressed.
        AppTestSupport.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(500);
        // The chosen mode reaches AppEnvironment, and the icon switches to the Calibration
        // drawable.
        assertEquals("Calibration", AppEnvironment.getInstance().getMode());
        assertEquals(DrawableRes.CALIBRATION, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
