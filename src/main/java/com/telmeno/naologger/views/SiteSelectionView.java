/*
 * Activity that lists the available sites as tappable rows, colour-coded by each site's location
 * data, then sends the user on to MainView through a mode chooser, an API key picker or a set of
 * action buttons. onResume rebuilds the rows through setUpViews and then calls connectServices.
 * connectServices starts the service once and, on background threads, waits for it to become ready
 * before it either selects a lone site on its own or re-enables the rows. Row taps and dialog
 * choices go to siteController, and the public show and update methods drive the dialogs and
 * progress bar. itemViews, keysEnabled and lastClickTime are shared between the list, its click
 * handlers and those methods.
 */
package com.telmeno.naologger.views;

import app.auth.AppConfigHolder;
import app.auth.AppEnvironment;
import app.auth.MainController;
import app.auth.SiteSyncController;
import app.auth.WifiLocationProvider;
import app.beacon.SdkConfig;
import app.meltera.SiteHolder;
import app.json.DialogHelper;
import app.json.SettingsStore;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import res.LayoutRes;
import app.res.StringRes;
import app.selection.IconArrayAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.UI.UIHelper;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SiteSelectionView extends Activity {

    /**
     * Created lazily by showModeChooser and reused afterwards, so the title and non-cancelable
     * setting are applied only once per activity instance.
     */
    AlertDialog.Builder dialogBuilder;

    /**
     * Holds either the site list or, after showActionButtons has run, the action buttons; each of
     * those replaces what the container held before.
     */
    public LinearLayout container;

    TextView titleView;
    UIHelper uiHelper;
    /**
     * Assigned in setUpViews, so it stays null until the first onResume; row clicks, dialog
     * buttons and connectServices all depend on it having been set.
     */
    private SiteSyncController siteController = null;

    /**
     * Time of the last accepted row click, taken from the elapsedRealtime clock; one value is
     * shared by all rows, so the debounce applies across the whole list.
     */
    private long lastClickTime = 0;
    /**
     * Set to false by showActionButtons so that onKeyDown swallows key events; setUpViews sets it
     * back to true on each resume.
     */
    boolean keysEnabled = true;

    /**
     * The most recent mode chooser; onResume dismisses it before rebuilding the views so a stale
     * chooser does not stay on screen.
     */
    AlertDialog dialog;
    /**
     * The rows of the current list; buildSiteList refills it.
     */
    List itemViews = new ArrayList();

    private boolean serviceStarted = false;

    /**
     * titleView must be looked up before buildSiteList runs, because an empty site list writes its
     * message into the title.
     */
    private void setUpViews() {
        this.keysEnabled = true;
        setContentView(getLayoutId());
        SettingsStore.getInstance().init(this);
        this.siteController = SiteSyncController.attach(this);
        this.titleView = (TextView) findViewById(IdRes.titleText);
        this.titleView.setText(getString(StringRes.siteSelectionTitle));
        this.container = (LinearLayout) findViewById(IdRes.siteContainer);
        // Passes SiteHolder's list as it stands; buildSiteList sorts a copy and never reorders the
        // holder's own list.
        View sublayout = buildSiteList((LayoutInflater) getSystemService("layout_inflater"), SiteHolder.getInstance().getSites());
        // Clearing first means a repeated onResume replaces the list instead of stacking a second
        // copy under it.
        this.container.removeAllViews();
        this.container.addView(sublayout);
        setRequestedOrientation(1);
    }

    /**
     * Re-enables every row currently held in itemViews; showDownloadError uses it as the handler
     * of its dialog.
     */
    private void enableAllItems(DialogInterface dialogInterface, int i) {
        for (final View view : (List<View>) itemViews) {
            enableView(view);
        }
    }

    /**
     * Posts the change to the UI thread because connectServices calls this from an executor
     * thread, and views may only be changed on the UI thread.
     */
    private void enableView(View view) {
        final View finalView = view;
        this.runOnUiThread(new Runnable() {
            public void run() {
                finalView.setFocusable(true);
                finalView.setClickable(true);
            }
        });
    }

    /**
     * With a single mode it launches MainView at once; otherwise it shows a non-cancelable list
     * dialog. Both paths pass the environment and the mode as extras and use request code 1, so
     * results come back to onActivityResult.
     */
    private void showModeChooser() {
        final List modes = AppEnvironment.getInstance().getModes();
        if (modes.size() == 1) {
            Intent mainIntent = new Intent(this, MainView.class);
            mainIntent.putExtra("ENVIRONMENT", this.siteController.getEnvironment().toString());
            mainIntent.putExtra("MODE", (String) modes.get(0));
            startActivityIfNeeded(mainIntent, 1);
            // The activity finishes only when there is one site row or the mode is Quality Control
            // or Tag activation. For example, modes ["Tag activation"] finishes whatever the row
            // count, while a different single mode with three rows keeps this screen underneath.
            if (itemViews.size() == 1 || ((String) modes.get(0)).equals("Quality Control") || ((String) modes.get(0)).equals("Tag activation")) {
                finish();
            }
            return;
        }
        // The adapter receives BeaconIconSet's label-to-icon map together with the mode labels.
        final IconArrayAdapter adapter = new IconArrayAdapter(this, new BeaconIconSet(this.getResources(), this.siteController.getContext()).getLabelToIcon(), modes);

        if (dialogBuilder == null) {
            this.dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle("What do you want to do?")
                    .setCancelable(false);
        }
        // i is the position of the tapped entry and indexes the same modes list that was handed to
        // the adapter.
        this.dialog = this.dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent mainIntent = new Intent(SiteSelectionView.this, MainView.class);
                mainIntent.putExtra("ENVIRONMENT", SiteSelectionView.this.siteController.getEnvironment().toString());
                mainIntent.putExtra("MODE", (String) modes.get(i));
                SiteSelectionView.this.startActivityIfNeeded(mainIntent, 1);
                dialogInterface.dismiss();
                if (SiteSelectionView.this.itemViews.size() == 1 || ((String) modes.get(i)).equals("Quality Control") || ((String) modes.get(i)).equals("Tag activation")) {
                    SiteSelectionView.this.finish();
                }
            }
        }).create();

        this.dialog.show();
    }

    /**
     * Shows the loading indicator, then moves all waiting onto a plain thread so the UI thread is
     * never blocked.
     */
    private void connectServices() {
        showLoading();
        // Snapshot taken on the UI thread, so the background loop never iterates itemViews while
        // buildSiteList may be clearing it.
        final List<View> rows = new ArrayList<View>(itemViews);
        // Started once for this activity, matching the release in onDestroy.
        if (!serviceStarted) {
            NaoServiceController.startNaoService(this);
            serviceStarted = true;
        }
        new Thread(new Runnable() {
            public void run() {
                // If the wait fails, only an error is logged and the loading indicator is left
                // showing.
                if (NaoServiceController.waitForInstance()) {
                    // A single-thread executor runs the one task; shutdown lets that task finish
                    // and then ends the thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new Runnable() {
                        public void run() {
                            // getInstance is checked again before each use instead of being
                            // cached.
                            if (NaoServiceController.getInstance() != null) {
                                NaoServiceController.getInstance().initialize();
                            }
                            if (NaoServiceController.getInstance() != null) {
                                WifiLocationProvider.getInstance().setContext(SiteSelectionView.this.getApplicationContext());
                            }
                            // Once the context wait succeeds, progress is hidden only when
                            // AppConfigHolder.current is null. A lone site is then selected on the
                            // UI thread, and the rows are left as they are.
                            if (NaoServiceController.waitForNaoContext()) {
                                if (AppConfigHolder.current == null) {
                                    SiteSelectionView.this.hideProgress();
                                }
                                // This is the only way a single site gets selected, because
                                // buildSiteList makes that one row non-interactive.
                                if (SiteHolder.getInstance().getSites().size() == 1) {
                                    SiteSelectionView.this.runOnUiThread(new Runnable() {
                                        private void selectFirstSite() {
                                            SiteSelectionView.this.siteController.onAccountSelected((SdkConfig) SiteHolder.getInstance().getSites().get(0));
                                        }

                                        public void run() {
                                            selectFirstSite();
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                            // Reached when the context wait fails: the progress bar is hidden and
                            // the snapshot rows are made focusable and clickable again.
                            SiteSelectionView.this.hideProgress();
                            for (View view : rows) {
                                SiteSelectionView.this.enableView(view);
                            }
                        }
                    });
                    executor.shutdown();
                    return;
                }
                // getClass() here is the anonymous Runnable's class, not this activity.
                Log.alwaysError(getClass().getSimpleName(), "startServices >> createNaoServiceController - error while waitForNaoServiceController");
            }
        }).start();
    }

    /**
     * Sorts a copy of the sites by storage key and inflates one row per site, followed by a
     * 1-pixel spacer. Only the rows are recorded in itemViews.
     */
    public View buildSiteList(LayoutInflater inflater, List sites) {
        LinearLayout groupView = (LinearLayout) inflater.inflate(LayoutRes.siteList, (ViewGroup) null);
        // Cleared so that itemViews matches exactly the rows of the list being built.
        itemViews.clear();
        List sites2 = new ArrayList(sites);
        // Sorting ignores case, so "beta" comes before "Gamma".
        Collections.sort(sites2, new Comparator<SdkConfig>() {
            public int compareSites(SdkConfig account1, SdkConfig account2) {
                return account1.getStorageKey().compareToIgnoreCase(account2.getStorageKey());
            }

            public int compare(SdkConfig object1, SdkConfig object2) {
                return compareSites(object1, object2);
            }
        });
        // With no sites, the title becomes the no-sites message and an empty group is returned,
        // leaving itemViews empty.
        if (sites2.isEmpty()) {
            this.titleView.setText(getString(StringRes.noSitesAvailable));
            return groupView;
        }
        for (final SdkConfig tSite : (List<SdkConfig>) sites2) {
            View itemLayout = inflater.inflate(LayoutRes.siteListItem, (ViewGroup) null);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                private void selectSite(SdkConfig selectedSite) {
                    SiteSelectionView.this.siteController.onAccountSelected(selectedSite);
                }

                public void onClick(View view) {
                    // ignore clicks within a second of the previous one
                    if (SystemClock.elapsedRealtime() - SiteSelectionView.this.lastClickTime >= 1000) {
                        SiteSelectionView.this.lastClickTime = SystemClock.elapsedRealtime();
                        view.performHapticFeedback(1);
                        final SdkConfig site = tSite;
                        SiteSelectionView.this.runOnUiThread(new Runnable() {
                            public void run() {
                                selectSite(site);
                            }
                        });
                    }
                }
            });
            // A lone row cannot be tapped; connectServices selects that site on its own.
            if (sites2.size() == 1) {
                itemLayout.setClickable(false);
                itemLayout.setFocusable(false);
            }
            TextView textView = (TextView) itemLayout.findViewById(IdRes.siteName);
            textView.setText(tSite.getStorageKey());
            // Red means getLocation is false. Gray means location with a single level, blue means
            // multiple levels without an active route, and green means multiple levels with an
            // active route.
            textView.setTextColor(Color.RED);
            if (tSite.getLocation()) {
                if (tSite.hasMultipleLevels()) {
                    if (tSite.hasActiveRoute()) {
                        textView.setTextColor(Color.GREEN);
                    } else {
                        textView.setTextColor(Color.BLUE);
                    }
                } else {
                    textView.setTextColor(Color.GRAY);
                }
            }
            groupView.addView(itemLayout);
            this.itemViews.add(itemLayout);
            // The spacer is not added to itemViews, so re-enabling touches only real rows.
            TextView spaceView = new TextView(this);
            spaceView.setHeight(1);
            groupView.addView(spaceView);
        }
        return groupView;
    }

    /**
     * Protected so a subclass can supply another layout; setUpViews passes it to setContentView.
     */
    protected int getLayoutId() {
        return LayoutRes.siteSelectionView;
    }

    /**
     * uiHelper is created in onResume, so this and the other progress methods do nothing before
     * the first resume.
     */
    public void hideProgress() {
        UIHelper uIHelper = this.uiHelper;
        if (uIHelper != null) {
            uIHelper.hideProgressBar();
        }
    }

    public void onSitesReady() {
        showModeChooser();
    }

    /**
     * Dismissing the error dialog re-enables every site row so the user can try again.
     */
    public void showDownloadError(String s) {
        DialogHelper.showDialogWithListener(this, "Error downloading: " + s, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                SiteSelectionView.this.enableAllItems(dialogInterface, i);
            }
        });
    }

    public void updateProgress(int i) {
        UIHelper uIHelper = this.uiHelper;
        if (uIHelper != null) {
            uIHelper.updateProgressBar(i);
        }
    }

    public void showFirstError() {
        DialogHelper.showDialog(this, getString(StringRes.firstError));
    }

    public void showCommunicationError() {
        DialogHelper.showDialog(this, getString(StringRes.communicationError));
    }

    public void showNoKeysError() {
        DialogHelper.showDialog(this, getString(StringRes.noKeysError));
    }

    /**
     * Each key name is shown in the spinner with the first half of its production key appended.
     * Choosing OK maps the label back to the name and passes it to selectApp. An empty key array
     * shows the no-keys error instead.
     */
    public void showApiKeyPicker(String[] keys) {
        View dialogView = LayoutInflater.from(this).inflate(LayoutRes.apiKeyDialog, (ViewGroup) null);
        final Spinner apiKeysSpinner = (Spinner) dialogView.findViewById(IdRes.apiKeySpinner);
        List keyList = new ArrayList(Arrays.asList(keys));
        String[] apiKeysArray = (String[]) keyList.toArray(new String[keyList.size()]);
        if (apiKeysArray.length != 0) {
            String validationKey;
            Map keyMap = new HashMap();
            for (String key : apiKeysArray) {
                if (NaoApplication.findByName(key).getProductionKey() == null) {
                    validationKey = "";
                } else {
                    validationKey = NaoApplication.findByName(key).getProductionKey();
                }
                // Example: a production key of 8 characters gives a label of the name, a colon,
                // the first 4 characters and two dots.
                keyMap.put(key + ": " + validationKey.substring(0, validationKey.length() / 2) + "..", key);
            }
            // The spinner order follows the HashMap key set, not the input order, and identical
            // labels collapse into one entry.
            final HashMap nameToKey = new HashMap(keyMap);
            Set<String> set = nameToKey.keySet();
            String[] keysStrings = set.toArray(new String[set.size()]);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, 17367048, keysStrings);
            spinnerAdapter.setDropDownViewResource(17367049);
            apiKeysSpinner.setAdapter(spinnerAdapter);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Select apiKey");
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    String selectedKey = (String) nameToKey.get((String) apiKeysSpinner.getSelectedItem());
                    SiteSelectionView.this.siteController.selectApp(selectedKey);
                }
            });
            alertDialogBuilder.setCancelable(false);
            // The dialog is skipped while the activity is finishing, since it could not be shown
            // on a closing window.
            showDialogIfActive(alertDialogBuilder.create());
            return;
        }
        showNoKeysError();
    }

    public void showDialogIfActive(AlertDialog alertDialog) {
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    public void showProgress() {
        UIHelper uIHelper = this.uiHelper;
        if (uIHelper != null) {
            uIHelper.showProgressBar(getString(StringRes.progressTitle), getString(StringRes.progressMessage), false, null, true);
        }
    }

    /**
     * i selects the text: 0 is re-register, 2 is quality control, and any other value is tag
     * activation. Confirm forwards i to onChoice. Both buttons cancel the dialog, so the cancel
     * listener disables the container after either one.
     */
    public void showConfirmDialog(final int i) {
        String title = getString(StringRes.tagActivationTitle);
        String body = getString(StringRes.tagActivationMessage);
        if (i == 0) {
            body = getString(StringRes.reRegisterMessage);
            title = getString(StringRes.reRegisterTitle);
        } else if (i == 2) {
            body = getString(StringRes.qualityControlMessage);
            title = getString(StringRes.qualityControlTitle);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(17301543).setTitle(title).setMessage(body).setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SiteSelectionView.this.siteController.onChoice(i);
                dialogInterface.cancel();
            }
        }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                SiteSelectionView.this.container.setEnabled(false);
            }
        }).create();
        showDialogIfActive(alertDialog);
    }

    /**
     * z enables re-register, z2 tag activation and z3 quality control. Buttons are added in the
     * order tag activation, quality control, re-register, and key presses are blocked from then
     * on.
     */
    public void showActionButtons(boolean z, boolean z2, boolean z3) {
        this.keysEnabled = false;
        // Example: all three true gives a 50-pixel top gap; any false flag gives a 200-pixel gap.
        int displayBreakSize = z && z2 && z3 ? 50 : 200;
        this.container.removeAllViews();
        TextView displayBreak = new TextView(this);
        displayBreak.setHeight(displayBreakSize);
        this.container.addView(displayBreak);
        if (z2) {
            ImageButton tagActivationButton = new ImageButton(this);
            tagActivationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SiteSelectionView.this.showConfirmDialog(1);
                }
            });
            tagActivationButton.setImageResource(DrawableRes.tagActivationButton);
            tagActivationButton.setBackgroundColor(getResources().getColor(ColorRes.buttonBackground));
            tagActivationButton.setPadding(0, 0, 0, 0);
            this.container.addView(tagActivationButton);
        }
        if (z3) {
            final ImageButton qualityControlButton = new ImageButton(this);
            qualityControlButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SiteSelectionView.this.showConfirmDialog(2);
                }
            });
            qualityControlButton.setImageResource(DrawableRes.qualityControlButton);
            qualityControlButton.setBackgroundColor(getResources().getColor(ColorRes.buttonBackground));
            qualityControlButton.setPadding(0, 0, 0, 0);
            this.container.addView(qualityControlButton);
        }
        if (z) {
            ImageButton reRegisterButton = new ImageButton(this);
            reRegisterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SiteSelectionView.this.showConfirmDialog(0);
                }
            });
            reRegisterButton.setImageResource(DrawableRes.reRegisterButton);
            reRegisterButton.setBackgroundColor(getResources().getColor(ColorRes.buttonBackground));
            reRegisterButton.setPadding(0, 0, 0, 0);
           this.container.addView(reRegisterButton);
        }
        this.container.invalidate();
    }

    /**
     * Differs from showProgress only in the final argument passed to showProgressBar.
     */
    public void showLoading() {
        UIHelper uIHelper = this.uiHelper;
        if (uIHelper != null) {
            uIHelper.showProgressBar(getString(StringRes.progressTitle), getString(StringRes.progressMessage), false, null, false);
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only result code 2 keeps this screen; any other code finishes it, whatever the request
        // code.
        if (i2 != 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // State is restored when the system recreates the activity or when the intent carries the
        // is_recreated extra.
        if (bundle != null || getIntent().hasExtra("is_recreated")) {
            MainController.restoreState(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the startNaoService call in connectServices.
        NaoServiceController.release();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Returning false leaves the key event unhandled here once action buttons are shown.
        if (!this.keysEnabled) {
            return false;
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created once, on the first resume, and kept for later ones.
        if (this.uiHelper == null) {
            this.uiHelper = new UIHelper(this);
        }
        // Exceptions from dismiss are swallowed so that the views are still rebuilt afterwards.
        try {
            Dialog dialog = this.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception unused) {
        }
        // Every resume rebuilds the list and reruns the readiness wait, but the service itself is
        // started only once.
        setUpViews();
        connectServices();
    }
}
