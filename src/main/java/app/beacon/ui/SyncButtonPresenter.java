/*
 * Drives the sync button in the main view: whether it shows follows the shared
 * FilterSettings.syncPending flag, and while that flag is set, update() makes the button blink.
 * bindButton (reached through attach) must run before refresh, update or startBlink, because it
 * looks up syncButton, installs the click handler and then clears the pending flag, which hides
 * the button. A click stops the blink, then checks the beacon mission, the open scan and the QC
 * mission in that order. It shows a toast and stops if a mission is still running; otherwise it
 * prepares that state and starts the site sync on the MainController.
 */
package app.beacon.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.Toast;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.json.ToastHelper;
import app.res.StringRes;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FilterSettings;

public class SyncButtonPresenter extends PresenterBase {

    /**
     * Null until bindButton looks it up in the main view's content view.
     */
    private ImageButton syncButton;
    private MainController screen;

    public SyncButtonPresenter(MainController screen) {
        this.screen = screen;
    }

    @Override
    public void attach(Object target, Context context) {
        bindButton((MainController.MainView2) target, context);
    }

    @Override
    public void refresh() {
        // Visible exactly while a sync is pending, hidden otherwise.
        super.setViewVisible(syncButton, FilterSettings.getInstance().syncPending);
    }

    /**
     * Shows the button while a synchronisation is pending (FilterSettings.syncPending, set through
     * the main view's setRecordingState) and makes it blink until it is clicked.
     */
    public void update() {
        refresh();
        if (FilterSettings.getInstance().syncPending) {
            startBlink();
        }
    }

    /**
     * Resetting the shared flag and refreshing hides the button again until something sets
     * syncPending back to true.
     */
    public void clearPending(){
        FilterSettings.getInstance().syncPending = false;
        refresh();
    }

    public void bindButton(MainController.MainView2 target, Context context) {

        super.attach(target, context);

        // Looked up through the base class's view field, which super.attach has just set, so the
        // order of these two statements matters.
        syncButton = ((MainController.MainView2) view).getContentView().findViewById(StringRes.syncButton);
        syncButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Any click stops the blink, even one that is then refused with a toast
                        // below.
                        syncButton.clearAnimation();

                        // Only the first matching branch runs: an open beacon mission wins over an
                        // open scan, which wins over the QC mission check.
                        if (screen.getBeaconManager().isBeaconMissionOpen()) {
                            if (screen.getBeaconManager().isBeaconMissionRunning()) {
                                ToastHelper.show(((MainController.MainView2) view).getActivity(), "Please stop current beacon mission before synchronization", Toast.LENGTH_LONG);
                                return;
                            } else {
                                // A beacon mission that is open but not running is prepared for
                                // sync before startSiteSync runs below.
                                screen.getBeaconManager().getMissionFragment().prepareSync();
                            }
                        } else if (screen.getBeaconManager().isScanOpen()) {
                            // An open scan is stopped before syncing; null is passed as the
                            // stopScan argument.
                            screen.getBeaconManager().stopScan(null);
                        } else if (AppEnvironment.getInstance().isQcEnabled() && screen.getMissionManager() != null) {
                            if (screen.getMissionManager().isActive()) {
                                ToastHelper.show(((MainController.MainView2) view).getActivity(), "Please stop current mission before synchronization", Toast.LENGTH_LONG);
                                return;
                            } else {
                                Log.alwaysWarn(getClass().getSimpleName(), "reportTagBoxStatus >> init");
                                screen.getMissionManager().reportTagBoxStatus();
                            }
                        }
                        // Reached in every case except the two toast branches, which return early.
                        screen.startSiteSync();
                    }
                }
        );
        // Binding always ends with the pending flag cleared, so a fresh button starts hidden.
        clearPending();
    }

    public void startBlink() {
        // Alpha goes from 0 to 1 over 1000 ms and then reverses, repeating forever, so the button
        // fades in and out every 2 seconds until clearAnimation runs on click.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        // The animation starts after a 20 ms delay.
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        syncButton.startAnimation(anim);
    }
}
