/*
 * Drives the main screen. onCreate inflates the layout and creates the map, device-list and route
 * fragments, the tabs, the dialogs and the service. MapFragment's onMapReady then builds the
 * MainController, the button row, the hidden side fragments and the presenters kept in
 * controlPanels. The controller updates the screen through the many MainView and MelteRaView
 * callbacks here, most of which post to the UI thread to show toasts, banners, dialogs or
 * progress, or to swap fragments. Lifecycle, permission and activity results go to every presenter
 * in controlPanels, and mode, environment and API key changes first pass checkCanChangeMode.
 */
package com.telmeno.naologger.views;

import app.res.ArrayRes;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import res.MipmapRes;
import app.res.StringRes;
import app.res.StyleRes;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.telmeno.helpers.ConnectivityHelper;
import com.telmeno.helpers.DateUtils;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.UI.UIHelper;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IReplayCallback;
import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.fota.BluespotVersion;
import com.telmeno.naosdk.managers.NaoSensorsManager.SENSORSTATE;
import com.telmeno.naosdk.managers.NaoServiceManager;

import app.auth.AppEnvironment;
import app.auth.AppSession;
import app.auth.MainController;

import app.meltera.MelteRaController;
import app.meltera.BluespotController;
import app.meltera.MeasurementLogger;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;

import app.beacon.BeaconDevice;
import app.beacon.LogFile;
import app.beacon.SdkConfig;

import app.data.PlaybackListener;

import app.json.ScanHelper;
import app.json.PermissionHelper;
import app.json.SettingsStore;
import app.json.ToastHelper;

import app.maps.BaseTask;
import app.maps.NaoAppSyncTask;

import app.selection.IconDropdownAdapter;
import app.selection.MainPagerAdapter;

import app.beacon.ui.BluespotPanelPresenter;
import app.beacon.ui.CalibrationPresenter;
import app.beacon.ui.DeviceListPresenter;
import app.beacon.ui.LocationSpinnerPresenter;
import app.beacon.ui.MapControlsPresenter;
import app.beacon.ui.PresenterBase;
import app.beacon.ui.RecordControlsPresenter;
import app.beacon.ui.SyncButtonPresenter;
import app.beacon.ui.TagBoxAdapter;
import app.beacon.ui.TagStatusPresenter;
import app.beacon.ui.TrackableControlPanel;
import app.beacon.ui.TrackableListPresenter;

import app.beacon.ui2.ActivationFragment;
import fragments.BeaconConfFragment;
import fragments.BeaconConfSettings;
import app.beacon.ui2.BeaconDetailFragment;
import app.beacon.ui2.BeaconFilterFragment2;
import app.beacon.ui2.BeaconTabsFragment;
import app.beacon.ui2.FilterFragment;
import app.beacon.ui2.HtmlDialogFragment;
import app.beacon.ui2.LabelInputFragment;
import app.beacon.ui2.MacRangeFragment;
import app.beacon.ui2.MapFragment;
import app.beacon.ui2.MissionPickerDialog;
import app.beacon.ui2.OptionsFragment;
import app.beacon.ui2.QualityTabsFragment;
import app.beacon.ui2.ReplayFragment;

import app.batch.ResultListener;
import app.concurrent.Executors2;
import resources.NotificationStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MainView extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        MelteRaController.MelteRaView, MainController.MainView, MapFragment.Listener {

    /**
     * Set to 1 by the static initializer when the class is loaded; nothing in this class reads it
     * or changes it afterwards.
     */
    public static int status;

    static {
        // Lets AppCompat load vector drawables that are referenced from inside other drawable
        // resources. Setting it in the static initializer puts it in effect before any instance
        // inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        status = 1;
    }

    private FrameLayout modeContainer;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageButton emulationButton;
    private ConstraintLayout constraintPanel;
    private LinearLayout bottomLayoutOne;
    private LinearLayout bottomLayoutTwo;
    private RelativeLayout bottomPanel;
    /**
     * Created lazily by showResult with a 10000 ms duration and the callback from that first call.
     * Later showResult calls restart the same instance, so their callbacks are not used.
     * stopCountdown stops it only if it was ever created.
     */
    private ScanHelper countdownTimer;

    /**
     * The map, device-list and route fragments are built in onCreate so initTabs can hand them to
     * the pager adapter. initControlPanels later gives the device-list and route fragments their
     * presenters.
     */
    private MapFragment mapFragment;
    private MacRangeFragment routeFragment;
    private BeaconFilterFragment2 calibrationFragment;
    private LabelInputFragment unlockBeaconFragment;
    /**
     * Added hidden to fragment_container by addMelteRaFragment. showLoading shows it in place of
     * the map, and showMap hides it again only when the quality fragments do not exist.
     */
    private BeaconConfFragment melteRaFragment;
    /**
     * Both quality fragments stay null unless quality control is enabled when initControllers
     * runs. Several callbacks choose between them and melteRaFragment by whether the mission
     * manager exists and reports an active run.
     */
    private QualityTabsFragment qualityProgressFragment;
    private ActivationFragment qualityControlFragment;
    /**
     * The last beacon info dialog opened by showBeaconInfo or showNewBeaconInfo. updateBeaconInfo
     * and closeDialogs act on this one instance, so opening a new dialog sends later updates to
     * the new one.
     */
    private BeaconTabsFragment infoFragment;
    /**
     * Created on the first showReplay and reused afterwards. replayCallback forwards replay events
     * to it, and onDestroy tells it that replay stopped.
     */
    private ReplayFragment replayFragment;

    /**
     * Public field. refreshUi updates only this panel, unlike updateView, which refreshes every
     * panel.
     */
    public SyncButtonPresenter trackingPanel;
    private TrackableControlPanel trackablePanel;
    private AppSession.Environment2 environment;
    /**
     * Raw list of PresenterBase objects, null until initControlPanels runs. Insertion order is the
     * order in which attach, refresh, activity results and permission results reach the
     * presenters; onDestroy empties it.
     */
    private List controlPanels;
    /**
     * Null until onMapReady calls initControllers. onBackPressed, onPause, onResume, onDestroy,
     * requestBleEnable and recordResultTime test it for that reason.
     */
    private MainController controller = null;
    private TextView statusText;
    private ImageButton navButton;
    private ImageButton finishButton;
    private ImageButton restartButton;
    private ImageButton batteryButton;
    private ImageButton replaceButton;
    private ImageButton completeButton;
    private ImageButton retryButton;
    private ImageButton syncButton;

    private ImageButton doneButton;
    private ImageButton barcodeButton;
    private AutoCompleteTextView searchField;
    private ImageView searchIcon;
    private ImageView clearIcon;
    private BluespotPanelPresenter scanPresenter;
    private ImageButton labelButton;
    private ImageView scanIcon;
    private ArrayAdapter modeAdapter;

    /**
     * The suggestions popup toggled by ViewCallbacks.onReset and closed by onStart; it is null
     * whenever no popup is open.
     */
    private PopupWindow suggestionPopup;
    /**
     * The dialogs below are built once in createDialogs. Their show methods test isShowing first,
     * so repeated warnings do not stack copies of the same dialog.
     */
    private AlertDialog wifiDialog;
    private AlertDialog bleDialog;
    private AlertDialog locationDialog;
    private AlertDialog promptDialog;
    /**
     * Registered in onCreate and used by requestBleEnable to ask the system to turn Bluetooth on.
     * Its result only records a timestamp through recordResultTime.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    private AlertDialog exitDialog;
    private AppCompatSpinner modeSpinner;
    private LinearLayout bannerContainer;
    private ImageView modeIcon;
    /**
     * Banners are inflated on first use and then kept. Later calls only re-add them to
     * bannerContainer and, for some of them, replace the message text.
     */
    private View syncBanner;
    private View warningBanner;
    private View errorBanner;
    private DrawerLayout drawerLayout;
    private ImageButton drawerToggleButton;
    private NavigationView navigationView;
    private View retryBanner;
    private UIHelper progressHelper;
    private int windowFlags = 0;
    /**
     * Created in the constructor but started only in onCreate. onPostCreate wraps its looper in
     * backgroundHandler, and onDestroy quits it after its pending messages run.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * True while the map fragment is the visible main content. showLoading clears it, showMap sets
     * it, and isMissionPanelVisible reports its negation.
     */
    public boolean mapVisible = true;
    /**
     * Header taps counted by hiddenFeatureClickListener; it returns to 0 only when it reaches 8.
     */
    private int tapCount;
    private View.OnClickListener hiddenFeatureClickListener;
    /**
     * Final and built in the constructor, so it exists before showReplay passes it to
     * ReplayFragment.newInstance.
     */
    private final IReplayCallback replayCallback;

    /**
     * Builds only what needs no Context or views: the background thread (not yet started), the
     * header tap listener and the replay callback. Views, fragments and the controller come later,
     * from onCreate and onMapReady.
     */
    public MainView() {
        super();
        this.backgroundThread = new HandlerThread("BackgroundHandlerThread");
        this.tapCount = 0;
        // Eight taps on the drawer header unlock the hidden features.
        this.hiddenFeatureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Taps accumulate across drawer openings for the life of the activity. After the
                // eighth tap the count returns to 0, so every further run of eight taps shows the
                // dialog again.
                ++MainView.this.tapCount;
                if (MainView.this.tapCount == 8) {
                    MainView.this.enableHiddenFeatures();
                    MainView.this.tapCount = 0;
                }
            }
        };
        // Each replay event is re-posted through a new main-looper Handler, so replayFragment is
        // touched on the UI thread whichever thread the event arrives on. The field is read when
        // the post runs, not when the event arrives.
        this.replayCallback = new IReplayCallback() {
            @Override
            public void onReplayStarted() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainView.this.replayFragment.onReplayStarted();
                    }
                });
            }

            @Override
            public void onReplayStopped() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainView.this.replayFragment.onReplayStopped();
                    }
                });
            }

            @Override
            public void onReplayUpdate(final String s, final int n) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainView.this.replayFragment.onReplayUpdate(s, n);
                    }
                });
            }
        };
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view or when
     * getLocationOnScreen throws NullPointerException. Example: a view at screen point (0, 48)
     * sized 1080 by 56 gives left 0, top 48, right 0 + 1080 = 1080 and bottom 48 + 56 = 104.
     * showScanHint uses it to place its popup below the toolbar.
     */
    private Rect getScreenRect(final View view) {
        Rect rect = null;
        if (view == null) {
            rect = null;
        } else {
            final int[] array = new int[2];
            try {
                view.getLocationOnScreen(array);
                (rect = new Rect()).left = array[0];
                rect.top = array[1];
                rect.right = rect.left + view.getWidth();
                rect.bottom = rect.top + view.getHeight();
            } catch (NullPointerException ex) {
                rect = null;
            }
        }
        return rect;
    }

    /**
     * The static FilterFragment flag is set before the dialog appears, so the features are on as
     * soon as the eighth tap lands. The dialog cannot be cancelled. Pressing OK refreshes the
     * beacon manager's view only when the current mode is one of
     * BluespotController.infraDefaultActions.
     */
    private void enableHiddenFeatures() {
        FilterFragment.hiddenFeaturesEnabled = Boolean.TRUE;
        this.showDialogBuilder(new AlertDialog.Builder(this).setMessage("You have enabled hidden features.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                if (BluespotController.infraDefaultActions.contains(AppEnvironment.getInstance().getMode())) {
                    MainView.this.controller.getBeaconManager().getView().refresh();
                }
            }
        }));
    }

    /**
     * Does nothing while finishing, and posts to the UI thread so it can be called from any
     * thread. n is passed through as the duration: showToast uses 0, showLongMessage 1.
     */
    private void showMessage(final String s, final int n) {
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(MainView.this.getApplicationContext(), s, n);
                }
            });
        }
    }

    /**
     * Vibrates for 500 ms through the system vibrator service. The sensor and location warning
     * methods call it only when they are about to show their dialog.
     */
    private void vibrate() {
        ((Vibrator) this.getSystemService("vibrator")).vibrate(500L);
    }

    private void keepScreenOn() {
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, which keeps the display awake
        // while this window is visible. restoreModeFromIntent calls this once the controller is
        // built.
        this.getWindow().addFlags(128);
    }

    /**
     * Asks to switch to the application named s, always in the BETA environment. The change itself
     * happens only when the user confirms in showEnvironmentConfirm, which calls
     * controller.changeEnvironment. Offline mode never touches the network and goes on only if the
     * beta key is already stored locally. Online mode first runs NaoAppSyncTask with the beta
     * register key and falls back to a locally stored key if that sync fails.
     */
    private void changeApplicationKey(final String s) {
        final NaoApplication obj = NaoApplication.findByName(s);
        try {
            if (obj != null) {
                // Appended to every confirmation message so that the dialog names the target
                // application.
                final String msg = "\n\nChange application key to : " + s;
                // In offline mode the drawer closes whether or not a confirmation is offered.
                if (SettingsHolder.getInstance().getServerConfig().isOfflineMode()) {
                    if (obj.isBetaKeyAvailableLocally()) {
                        this.controller.getMainView().showLongMessage("Application key change without synchronization");
                        this.showEnvironmentConfirm(false, s, AppSession.Environment2.BETA, "Application key switch without synchronization." + msg);
                    } else {
                        this.controller.getMainView().showLongMessage("Offline mode and application key not locally available");
                    }
                    this.drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    // Progress shows before the task starts; both listener callbacks hide it
                    // before showing anything else.
                    this.showSynchronizing();
                    final BaseTask baseTask = new NaoAppSyncTask(obj.getBetaRegisterKey());
                    baseTask.setListener(new ResultListener() {
                        @Override
                        public void onSuccess(final String result) {
                            MainView.this.hideProgress();
                            MainView.this.showEnvironmentConfirm(false, s, AppSession.Environment2.BETA, "Synchro succeeded." + msg);
                            MainView.this.drawerLayout.closeDrawer(Gravity.RIGHT);
                        }

                        @Override
                        public void onFailure(final String error, final BaseTask task) {
                            MainView.this.hideProgress();
                            // isBetaKeyAvailableLocally can throw NAOException; that case is
                            // reported as a plain key failure and the drawer stays open. The
                            // drawer closes only when a confirmation dialog is offered.
                            try {
                                if (obj.isBetaKeyAvailableLocally()) {
                                    MainView.this.controller.getMainView().showLongMessage("Synchro failed.");
                                    // Because this message contains "Synchro failed.",
                                    // showEnvironmentConfirm adds a RETRY button that calls
                                    // changeApplicationKey again with the same name.
                                    MainView.this.showEnvironmentConfirm(false, s, AppSession.Environment2.BETA, "Synchro failed. Application key change without synchronization." + msg);
                                    MainView.this.drawerLayout.closeDrawer(Gravity.RIGHT);
                                } else {
                                    MainView.this.controller.getMainView().showLongMessage("Application key synchronization failed");
                                }
                            } catch (NAOException ex) {
                                MainView.this.controller.getMainView().showLongMessage("Application key failed");
                            }
                        }
                    });
                    // Runs the sync asynchronously. This method returns at once, and the listener
                    // above continues the flow.
                    baseTask.execute2();
                }
            } else {
                // findByName found no application with this name.
                this.showLongMessage("Issue changing application! Please contact support.");
            }
        } catch (Exception ex) {
            // Any exception from the synchronous part, such as the local key check in offline
            // mode, ends here with a generic failure message.
            this.showLongMessage("Application key failed");
        }
    }

    private void addMelteRaFragment() {
        // Added to fragment_container in a hidden state under the tag beacon_conf_fragment. commit
        // is applied asynchronously, but the field can already be used in later show and hide
        // transactions.
        this.melteRaFragment = new BeaconConfFragment();
        this.getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, this.melteRaFragment, "beacon_conf_fragment").hide(this.melteRaFragment).commit();
    }

    private void initControllers() {
        // Order matters. The controller comes first because every later step reads it. The buttons
        // that ViewCallbacks writes to are looked up before any presenter exists. The side
        // fragments are added before initControlPanels, which needs qualityControlFragment to
        // decide on the TagBoxAdapter. initNavigation reads the controller's role and environment.
        // restoreModeFromIntent runs last because selectMode needs the adapter that
        // initControlPanels installs.
        this.controller = new MainController(this, this, this, this.environment);
        this.initButtons();
        this.addMelteRaFragment();
        this.addUnlockBeaconFragment();
        this.addQualityFragments();
        this.initControlPanels();
        // Besides wiring the drawer toggle, this also makes the bottom panel visible through
        // showServiceStarted.
        this.initDrawerButton();
        this.initNavigation();
        this.restoreModeFromIntent();
    }

    private void createDialogs() {
        // These three warning dialogs have only an OK button, which just closes them.
        // showLocationWarning, showBleError and showWifiRequired reuse them.
        this.locationDialog = new AlertDialog.Builder(this).setTitle("Require Location").setMessage("Please turn location on.").setPositiveButton(android.R.string.ok, null).setIcon(MipmapRes.ic_launcher).create();
        this.bleDialog = new AlertDialog.Builder(this).setTitle("Require Ble").setMessage("Please turn BLE on.").setPositiveButton(android.R.string.ok, null).setIcon(MipmapRes.ic_launcher).create();
        this.wifiDialog = new AlertDialog.Builder(this).setTitle("Require Wifi").setMessage("Please turn Wifi on.").setPositiveButton(android.R.string.ok, null).setIcon(MipmapRes.ic_launcher).create();
        final DialogInterface.OnClickListener listener = (DialogInterface dialogInterface, int n) -> {
            // -1 is DialogInterface.BUTTON_POSITIVE. Confirming runs the controller's pending
            // action; declining just closes the dialog.
            if (n == -1) {
                MainView.this.controller.performPendingAction();
            }
        };
        this.exitDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(StringRes.confirm_action_message).setPositiveButton(StringRes.confirm, listener).setNegativeButton(StringRes.decline, listener).create();
        // Not cancelable, so the user must pick a button. Cancel hands control back to the
        // controller through returnToMode, while OK only closes the dialog.
        this.promptDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(StringRes.prompt_title))
                .setMessage(getString(StringRes.prompt_message))
                .setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.returnToMode(true, "");
                    }
                })
                .setPositiveButton(StringRes.ok, null)
                .setCancelable(false)
                .create();
    }

    private void addUnlockBeaconFragment() {
        // Added hidden to its own unlock_container, separate from the fragment_container used by
        // the other side fragments. onBeaconActionSelected shows it and clearViews hides it.
        this.unlockBeaconFragment = new LabelInputFragment();
        this.getSupportFragmentManager().beginTransaction().add(IdRes.unlock_container, this.unlockBeaconFragment, "unlock_beacon_fragment").hide(this.unlockBeaconFragment).commitAllowingStateLoss();
    }

    private void addQualityFragments() {
        // When quality control is disabled, both quality fields stay null. The callbacks that use
        // them test the mission manager first, and showMap tests qualityControlFragment for null.
        if (!AppEnvironment.getInstance().isQualityControlEnabled()) {
            return;
        }
        this.qualityControlFragment = new ActivationFragment<>();
        // Both quality fragments share fragment_container with melteRaFragment and start hidden.
        // showHome shows the control fragment, and showQualityProgress swaps to the progress
        // fragment.
        this.getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, this.qualityControlFragment, "quality_control_fragment").hide(this.qualityControlFragment).commit();
        this.qualityProgressFragment = new QualityTabsFragment<>();
        this.getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, this.qualityProgressFragment, "quality_progress_fragment").hide(this.qualityProgressFragment).commit();
    }

    private void initBottomViews() {
        this.bannerContainer = (LinearLayout) this.findViewById(IdRes.banner_container);
        this.constraintPanel = (ConstraintLayout) this.findViewById(IdRes.status_panel);
        this.bottomLayoutOne = (LinearLayout) this.findViewById(IdRes.ble_enabled_layout);
        this.bottomLayoutTwo = (LinearLayout) this.findViewById(IdRes.ble_disabled_layout);
        // Below API 33, ConnectivityHelper turns Bluetooth on directly. From 33 on,
        // requestBleEnable asks the user through the system enable request instead.
        this.findViewById(IdRes.enable_ble_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < 33) {
                    ConnectivityHelper.turnBleON(MainView.this);
                } else {
                    MainView.this.requestBleEnable();
                }
            }
        });
    }

    private void initButtons() {
        // Each button's click handler reads scanPresenter when clicked, not when registered.
        // scanPresenter is created later, in initControlPanels, during the same initControllers
        // call.
        this.navButton = (ImageButton) this.findViewById(IdRes.nav_button);
        this.finishButton = (ImageButton) this.findViewById(IdRes.finish_button);
        this.restartButton = (ImageButton) this.findViewById(IdRes.restart_button);
        this.batteryButton = (ImageButton) this.findViewById(IdRes.battery_button);
        this.replaceButton = (ImageButton) this.findViewById(IdRes.replace_button);
        this.completeButton = (ImageButton) this.findViewById(IdRes.complete_button);
        this.retryButton = (ImageButton) this.findViewById(IdRes.retry_button);
        this.syncButton = (ImageButton) this.findViewById(IdRes.sync_button);
        this.emulationButton = (ImageButton) this.findViewById(IdRes.emulation_button);
        this.doneButton = (ImageButton) this.findViewById(IdRes.done_button);
        this.searchField = (AutoCompleteTextView) this.findViewById(IdRes.search_field);
        this.searchIcon = (ImageView) this.findViewById(IdRes.search_icon);
        this.clearIcon = (ImageView) this.findViewById(IdRes.clear_icon);
        this.barcodeButton = (ImageButton) this.findViewById(IdRes.barcode_button);
        this.labelButton = (ImageButton) this.findViewById(IdRes.label_button);
        this.labelButton.setImageDrawable(this.getResources().getDrawable(DrawableRes.ic_label));
        this.statusText = (TextView) this.findViewById(IdRes.status_text);
        this.scanIcon = (ImageView) this.findViewById(IdRes.scan_icon);
        this.labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onLabelClicked();
            }
        });
        this.navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onNavigateClicked();
            }
        });
        this.replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onReplaceClicked();
            }
        });
        this.batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onBatteryClicked();
            }
        });
        this.restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onRestartClicked();
            }
        });
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onFinishClicked();
            }
        });
        this.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onCompleteClicked();
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onRetryClicked();
            }
        });
        this.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onSyncClicked();
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainView.this.scanPresenter.onDoneClicked();
            }
        });
        this.emulationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Three outcomes. If BLE is not ready yet, an initializing toast shows. A ready
                // sensor without forceReload gives a not-available toast. Only a ready sensor with
                // forceReload toggles emulation.
                if (MainView.this.controller.getBeaconManager().bleReady) {
                    if (MainView.this.scanPresenter.forceReload) {
                        MainView.this.scanPresenter.toggleEmulation();
                        return;
                    } else {
                        MainView.this.showToast("Emulation not available on this device");
                    }
                } else {
                    MainView.this.showToast("Emulation: initializing BLE sensor");
                }
            }
        });
        this.barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Outside inventory and quality control modes, the presenter is told that a
                // barcode scan starts. In every mode the capture screen then opens through
                // startScanLabel.
                Log.alwaysWarn(this.getClass().getSimpleName(), "[DBG] labelBarcodeButton >> mode: " + MainView.this.getCurrentMode());
                if (!AppEnvironment.getInstance().isInventoryMode() && !AppEnvironment.getInstance().isQualityControlMode()) {
                    MainView.this.scanPresenter.startBarcodeScan();
                }
                MainView.this.startScanLabel();
            }
        });
        // The cursor stays hidden until the field first changes focus, and stays visible after
        // that. Losing focus also hides the soft keyboard and shows the barcode button again.
        this.searchField.setCursorVisible(false);
        this.searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean b) {
                MainView.this.searchField.setCursorVisible(true);
                if (!b) {
                    ((InputMethodManager) MainView.this.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    MainView.this.barcodeButton.setVisibility(0);
                }
            }
        });
        this.searchField.setOnItemClickListener((parent, itemView, position, id) -> {
            // A picked suggestion is passed to the presenter as entered text. Focus is then
            // cleared, which hides the keyboard through the focus listener above.
            MainView.this.scanPresenter.onLabelEntered((String) ((TextView) itemView).getText());
            MainView.this.searchField.clearFocus();
        });
        this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int n, final KeyEvent keyEvent) {
                // Accepts action id 66, action id 6 (EditorInfo.IME_ACTION_DONE), or a hardware
                // Enter key-down event (action 0 is ACTION_DOWN, key code 66 is KEYCODE_ENTER). Id
                // 66 is also the action id that ViewCallbacks.onArtistChanged gives
                // setImeActionLabel. Returning false leaves other editor actions to the default
                // handling.
                if (n != 66 && n != 6 && (keyEvent == null || keyEvent.getAction() != 0 || keyEvent.getKeyCode() != 66)) {
                    return false;
                }
                MainView.this.scanPresenter.onLabelEntered(MainView.this.searchField.getText().toString());
                return true;
            }
        });
        ((TextView) this.findViewById(IdRes.footer_text)).setText(this.getString(StringRes.footer_format, Integer.valueOf(DateUtils.getYear()), NAOServicesConfig.getSoftwareVersion()));
    }

    private void initControlPanels() {
        // Presenters are added in a fixed order, which is the order used for attach here and for
        // refresh and result dispatch elsewhere.
        this.controlPanels = new ArrayList<>();
        final LocationSpinnerPresenter locationPresenter = new LocationSpinnerPresenter(this.controller.getAlertManager());
        // Several presenters are also registered back with their model: the alert manager,
        // MeasurementLogger and the data manager each receive the presenter built for them.
        this.controller.getAlertManager().setController(locationPresenter);
        this.controlPanels.add(locationPresenter);
        final CalibrationPresenter calibrationPresenter = new CalibrationPresenter(this.controller.getRecorder());
        MeasurementLogger.getInstance().setTimer(calibrationPresenter);
        this.controlPanels.add(calibrationPresenter);
        this.trackingPanel = new SyncButtonPresenter(this.controller);
        this.controlPanels.add(this.trackingPanel);
        this.controlPanels.add(new RecordControlsPresenter(this.controller.getMeasurements()));
        final TagStatusPresenter tagStatusPresenter = new TagStatusPresenter();
        MeasurementLogger.getInstance().setListener(tagStatusPresenter);
        this.controlPanels.add(tagStatusPresenter);
        // Only this presenter gets ViewCallbacks, so it alone drives the scan toolbar widgets:
        // button visibility, the search field and the status counter.
        this.scanPresenter = new BluespotPanelPresenter(this.controller.getBeaconManager(), new ViewCallbacks());
        this.controlPanels.add(this.scanPresenter);
        this.trackablePanel = new TrackableControlPanel(this.controller.getTrackableManager());
        this.controlPanels.add(this.trackablePanel);
        final MapControlsPresenter mapControlsPresenter = new MapControlsPresenter(this.controller.getDataManager());
        this.controller.getDataManager().setOverlay(mapControlsPresenter);
        this.controlPanels.add(mapControlsPresenter);
        // The device-list and route presenters are linked to their fragments but not added to
        // controlPanels. They get no attach, refresh, activity result or permission result from
        // this activity.
        final DeviceListPresenter deviceListPresenter = new DeviceListPresenter(this.controller.getBeaconManager(), this.calibrationFragment);
        this.calibrationFragment.setPresenter(deviceListPresenter);
        final TrackableListPresenter trackableListPresenter = new TrackableListPresenter(this.controller.getTrackableManager(), this.routeFragment);
        this.routeFragment.setPresenter(trackableListPresenter);
        if (AppEnvironment.getInstance().isQualityControlEnabled() && this.qualityControlFragment != null) {
            // One TagBoxAdapter is shared by both quality fragments and joins controlPanels. It is
            // skipped when quality control is disabled and the fragments are null.
            final TagBoxAdapter tagBoxAdapter = new TagBoxAdapter(this.controller.getMissionManager(), this.qualityControlFragment, this.qualityProgressFragment);
            this.qualityControlFragment.setPresenter(tagBoxAdapter);
            this.qualityProgressFragment.setPresenter(tagBoxAdapter);
            this.controlPanels.add(tagBoxAdapter);
        }
        // Every presenter is attached in list order, with this activity as both arguments.
        for (int i = 0; i < this.controlPanels.size(); ++i) {
            ((PresenterBase) this.controlPanels.get(i)).attach(this, this);
        }
        final SdkConfig currentSite = SiteHolder.getInstance().getCurrentSite();
        SettingsHolder.getInstance().getServerConfig();
        // The tag status presenter starts with Wi-Fi and BLE enabled flags taken from the current
        // site's configuration.
        tagStatusPresenter.setSensorsEnabled(currentSite.isWifiEnabled(), currentSite.isBleEnabled());
        // FALSE keeps the current mode selected instead of the default one; reloadModes passes
        // TRUE.
        this.setupModeSpinner(Boolean.FALSE);
        this.modeContainer = (FrameLayout) this.findViewById(IdRes.mode_container);
        this.modeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The spinner ignores touches (see setupModeSpinner), so this container is the way
                // to open it. When no quality run, recording, mission or graph edit blocks the
                // change, the spinner is made visible and opened, and the scan selection and
                // trackable debug mode are reset.
                if (MainView.this.checkCanChangeMode("changing mode")) {
                    MainView.this.showModeSpinner();
                    MainView.this.modeSpinner.performClick();
                    MainView.this.scanPresenter.resetSelection();
                    MainView.this.trackablePanel.endDebugMode();
                }
            }
        });
        this.modeIcon = (ImageView) this.findViewById(IdRes.mode_icon);
    }

    private void initNavigation() {
        this.drawerLayout = (DrawerLayout) this.findViewById(IdRes.drawer_layout);
        (this.navigationView = (NavigationView) this.findViewById(IdRes.navigation_view)).setNavigationItemSelectedListener(this);
        // The header views are filled only when the header has a site name view. In that case the
        // role badge is set, and the expiration and admin rows are shown or hidden (0 is VISIBLE,
        // 8 is GONE).
        final TextView textView = (TextView) this.navigationView.getHeaderView(0).findViewById(IdRes.header_site_name);
        if (textView != null) {
            final TextView text = (TextView) this.navigationView.getHeaderView(0).findViewById(IdRes.header_role);
            text.setText(this.controller.getRole().toUpperCase());
            ((GradientDrawable) text.getBackground()).setColor(this.getResources().getColor(ColorRes.role_badge));
            textView.setText(SiteHolder.getInstance().getCurrentSite().getStorageKey());
            this.navigationView.getHeaderView(0).findViewById(IdRes.header_expiration).setVisibility((SettingsHolder.getInstance().getServerConfig().getExpiration() != null) ? 0 : 8);
            this.navigationView.getHeaderView(0).findViewById(IdRes.header_admin).setVisibility(SettingsHolder.getInstance().getServerConfig().isAdmin() ? 0 : 8);
        }
        // Every header tap goes to hiddenFeatureClickListener, whatever part of the header is
        // touched.
        this.navigationView.getHeaderView(0).setOnClickListener(this.hiddenFeatureClickListener);
        // Reads the controller, so initNavigation must run after the controller exists.
        this.refreshNavigationMenu();
    }

    private void initTabs() {
        // Three tabs are added for pager positions 0, 1 and 2; both list tabs use the tab_list
        // title. The bar starts hidden (8 is GONE) until showNotice reveals it, and showNotice
        // shows only one of tabs 1 and 2 at a time.
        this.tabLayout = (TabLayout) this.findViewById(IdRes.tab_layout);
        this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringRes.tab_map)), 0);
        this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringRes.tab_list)), 1);
        this.tabLayout.addTab(this.tabLayout.newTab().setText(this.getString(StringRes.tab_list)), 2);
        this.tabLayout.setVisibility(8);
        this.viewPager = (ViewPager) this.findViewById(IdRes.view_pager);
        final MainPagerAdapter adapter = new MainPagerAdapter(this.getSupportFragmentManager(), this.mapFragment, this.calibrationFragment, this.routeFragment);
        this.viewPager.setAdapter(adapter);
        // A limit of 2 keeps both neighbouring pages alive, so all three pages stay created
        // whichever one is shown.
        this.viewPager.setOffscreenPageLimit(2);
        // Paging updates the tab bar, and the tab listener below moves the pager, keeping both in
        // step in either direction.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MainView.this.viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void initDrawerButton() {
        (this.drawerToggleButton = (ImageButton) this.findViewById(IdRes.drawer_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Toggles the right-side drawer. The null check covers a click before
                // initNavigation has found the drawer, which runs just after this method in
                // initControllers.
                if (MainView.this.drawerLayout != null) {
                    if (MainView.this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        MainView.this.drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        MainView.this.drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
            }
        });
        // Makes the bottom panel visible once the controls are wired; showServiceStopped hides it
        // again.
        this.showServiceStarted();
    }

    private static boolean ignoreTouch(final View view, final MotionEvent motionEvent) {
        // Consumes every touch, so the mode spinner never opens by direct touch. The modeContainer
        // click handler opens it with performClick after checkCanChangeMode.
        return true;
    }

    /**
     * Stores the time at which a Bluetooth enable request returned; requestBleEnable skips new
     * requests within 1000 ms of it.
     */
    private void recordResultTime(final ActivityResult result) {
        if (this.controller != null) {
            this.controller.setLastUpdate(System.currentTimeMillis());
        }
    }

    private static void dismissWindow(final PopupWindow popupWindow, final View view) {
        popupWindow.dismiss();
    }

    /**
     * The caller's listener runs first, with the same arguments, and only then is the popup
     * dismissed.
     */
    private static void notifyItemClickAndDismiss(final AdapterView.OnItemClickListener onItemClickListener, final PopupWindow popupWindow, final AdapterView adapterView, final View view, final int n, final long n2) {
        onItemClickListener.onItemClick(adapterView, view, n, n2);
        popupWindow.dismiss();
    }

    private void updateModeIcon() {
        try {
            // Looks up the icon for the current mode label. If the label has no entry, the
            // unboxing throws and the catch leaves the previous icon in place.
            this.modeIcon.setImageResource((Integer) this.controller.getMapView().getIconProvider().getLabelToIcon().get(AppEnvironment.getInstance().getMode()));
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Returning true in each branch marks the item as handled, which lets the NavigationView
        // show it as selected.
        final DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(IdRes.drawer_layout);
        // API key and settings return without closing the drawer. Options, sensors, key info and
        // send log return inside the else branch, so they also leave it open. Only about, share,
        // exit, environment, replay and sync reach closeDrawer.
        if (menuItem.getItemId() == IdRes.menu_api_key) {
            this.showApiKeyDialog();
            return true;
        } else if (menuItem.getItemId() == IdRes.menu_settings) {
            this.showSettingsFragment();
            return true;
        } else if (menuItem.getItemId() == IdRes.menu_about) {
            this.showAbout();
        } else if (menuItem.getItemId() == IdRes.menu_share) {
            this.shareText();
        } else if (menuItem.getItemId() == IdRes.menu_exit) {
            this.confirmExit();
        } else if (menuItem.getItemId() == IdRes.menu_environment) {
            this.switchEnvironment();
        } else if (menuItem.getItemId() == IdRes.menu_replay) {
            this.showReplay();
        } else if (menuItem.getItemId() == IdRes.menu_sync) {
            // Site sync starts without checkCanChangeMode, unlike environment and API key changes.
            this.controller.startSiteSync();
        } else {
            if (menuItem.getItemId() == IdRes.menu_options) {
                this.openBeaconSettings();
            } else if (menuItem.getItemId() == IdRes.menu_sensors) {
                this.showSensorsDialog();
            } else if (menuItem.getItemId() == IdRes.menu_key_info) {
                this.openSettings();
            } else if (menuItem.getItemId() == IdRes.menu_send_log) {
                this.showLogUploadDialog();
            }
            return true;
        }
        drawerLayout.closeDrawer(Gravity.RIGHT);
        return true;
    }

    @Override
    public void refreshProgress() {
        // These three events reach the beacon configuration fragment only once it exists, that is
        // after initControllers; earlier events are dropped.
        if (this.melteRaFragment != null) {
            this.melteRaFragment.onConnected();
        }
    }

    @Override
    public void showFlashLost() {
        if (this.melteRaFragment != null) {
            this.melteRaFragment.onDisconnected();
        }
    }

    @Override
    public void updateMissionState() {
        if (this.melteRaFragment != null) {
            this.melteRaFragment.onConfigured();
        }
    }

    public void showAbout() {
        // The device line joins the IMEI and the device name with no separator between them.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getApplicationContext().getString(StringRes.about_title)).setMessage("Version: V4.12.2.1-R8d946770\nDevice ID: " + this.controller.getDeviceImei() + this.controller.getDeviceName2()).setNeutralButton(this.getString(StringRes.close), null).setIcon(MipmapRes.ic_launcher);
        this.showDialogBuilder(builder);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void showApiKeyDialog() {
        // Lists every application with a masked key and lets the user pick another one. Nothing
        // happens when a change is blocked or when at most one application is known.
        if (this.checkCanChangeMode("changing api key")) {
            final String[] appNames = NaoApplication.getAppNames();
            if (appNames.length <= 1) {
                return;
            }
            final HashMap hashMap = new HashMap();
            for (final String str : appNames) {
                String productionKey;
                // A missing production key is treated as an empty key.
                if (NaoApplication.findByName(str).getProductionKey() == null) {
                    productionKey = "";
                } else {
                    productionKey = NaoApplication.findByName(str).getProductionKey();
                }
                // The label is the name, a colon, the first half of the key and two dots; for a
                // 10-character key the first 5 characters show. The map turns the label back into
                // the application name.
                hashMap.put(str + ": " + productionKey.substring(0, productionKey.length() / 2) + "..", str);
            }
            // Spinner order follows the HashMap key order, not the order of getAppNames.
            final HashMap keyMap = new HashMap(hashMap);
            final Set keys = keyMap.keySet();
            final String[] array = (String[]) keys.toArray(new String[keys.size()]);
            final View inflate = LayoutInflater.from(this).inflate(LayoutRes.dialog_api_key, null);
            final Spinner spinner = (Spinner) inflate.findViewById(IdRes.api_key_spinner);
            final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array) {
                @Override
                public View getDropDownView(final int n, final View view, final ViewGroup viewGroup) {
                    // Entries for the current application are drawn in the disabled colour and
                    // cannot be selected. All others are opaque black (-16777216 is 0xFF000000).
                    // The match is made on the current name followed by a colon.
                    final View dropDownView = super.getDropDownView(n, view, viewGroup);
                    ((TextView) dropDownView).setTextColor(((String) this.getItem(n)).contains(NaoApplication.current.getName() + ":") ? ContextCompat.getColor(MainView.this, ColorRes.disabled_text) : -16777216);
                    return dropDownView;
                }

                @Override
                public boolean isEnabled(final int n) {
                    return !((String) this.getItem(n)).contains(NaoApplication.current.getName() + ":") && super.isEnabled(n);
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Preselects the first entry that is not the current application, so the initial
            // choice is a change.
            for (int i = 0; i < array.length; ++i) {
                if (!((String) keyMap.get(adapter.getItem(i))).equalsIgnoreCase(NaoApplication.current.getName())) {
                    spinner.setSelection(i);
                    break;
                }
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select apiKey");
            builder.setView(inflate);
            builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    // OK acts only if the chosen application differs from the current one;
                    // changeApplicationKey then runs the sync and confirmation flow.
                    if (!NaoApplication.current.getName().equalsIgnoreCase((String) keyMap.get((String) spinner.getSelectedItem()))) {
                        MainView.this.changeApplicationKey((String) keyMap.get((String) spinner.getSelectedItem()));
                    }
                }
            });
            builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    dialogInterface.dismiss();
                }
            });
            builder.setCancelable(false);
            this.showDialogBuilder(builder);
        }
    }

    @Override
    public void showSyncing() {
        // Unlike the other progress screens, this one passes true as the last showProgress flag.
        this.showProgress(this.getString(StringRes.sync_title), this.getString(StringRes.please_wait), false, true);
    }

    public void openSettings() {
        // OptionsFragment, FilterFragment and this fragment are all shown as full-screen dialogs
        // under the tag Settings.
        final DialogFragment fragment = new HtmlDialogFragment(this.controller, AppSession.getInstance().getConfig());
        fragment.setStyle(0, StyleRes.FullScreenDialog);
        fragment.show(this.getSupportFragmentManager(), "Settings");
    }

    @Override
    public void closeSite() {
        // Posts to the UI thread and finishes with result code 2. exitWithResult uses 1, so the
        // two exits can be told apart by the result code.
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainView.this.setResult(2);
                    MainView.this.finish();
                }
            });
        }
    }

    public void switchEnvironment() {
        // Switches between BETA and PRODUCTION, targeting the opposite of the current environment;
        // anything other than BETA counts as production. BETA moves to PRODUCTION using the site's
        // offline-map task; otherwise the target is BETA with the online-map task. The current
        // application name is kept, so only the environment changes once the user confirms.
        if (this.checkCanChangeMode("switching environment")) {
            final BaseTask task;
            final AppSession.Environment2 environment2;
            switch (this.controller.getEnvironment().getEnvironment()) {
                case BETA:
                    environment2 = AppSession.Environment2.PRODUCTION;
                    task = this.controller.getSite().getOfflineMap();
                    break;
                default:
                    environment2 = AppSession.Environment2.BETA;
                    task = this.controller.getSite().getOnlineMap();
                    break;
            }
            final String name = NaoApplication.current.getName();
            final String msg = "\n\nChange working environment to : " + environment2;
            // The task is chosen in both modes but runs only when online. Offline mode goes on
            // only if the target environment is already available locally.
            if (SettingsHolder.getInstance().getServerConfig().isOfflineMode()) {
                if (AppSession.getInstance().isAvailable(environment2)) {
                    this.controller.getMainView().showLongMessage("Environment switch without synchronization");
                    this.showEnvironmentConfirm(true, name, environment2, "Environment switch without synchronization." + msg);
                } else {
                    this.controller.getMainView().showLongMessage("Offline mode and environment not locally available");
                }
            } else {
                this.showSynchronizing();
                task.setListener(new ResultListener() {
                    @Override
                    public void onSuccess(final String s) {
                        MainView.this.hideProgress();
                        MainView.this.showEnvironmentConfirm(true, name, environment2, "Synchro succeeded." + msg);
                    }

                    @Override
                    public void onFailure(final String s, final BaseTask baseTask) {
                        MainView.this.hideProgress();
                        if (AppSession.getInstance().isAvailable(environment2)) {
                            MainView.this.controller.getMainView().showLongMessage("Synchro failed.");
                            MainView.this.showEnvironmentConfirm(true, name, environment2, "Synchro failed. Environment switch without synchronization." + msg);
                        } else {
                            MainView.this.controller.getMainView().showLongMessage("Environment synchronization failed or no other environment");
                        }
                    }
                });
                // A RETRY from the failure dialog calls switchEnvironment again. The environment
                // has not changed yet, so the retry targets the same environment.
                task.execute2();
            }
        }
    }

    @Override
    public void showUpToDateStatus(final boolean b, final boolean b2, final List list, final boolean b3, final boolean b4, final boolean b5) {
        // Builds a bullet list of what a sync would change and asks whether to go on. Example: a
        // list of A and B, b true, b2 true and the other flags false give " - All local
        // measurements will be uploaded ( A / B / )", then " - Local route will be updated " and "
        // - coverage will be updated ".
        String s = "";
        final int size = list.size();
        if (size > 0) {
            String s2 = "" + " - All local measurements will be uploaded ( ";
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                s2 = s2 + (String) iterator.next() + " / ";
            }
            s = s2 + ")\n";
        }
        String s4;
        String s5;
        // b together with b5 gives the route-and-walkways line, b5 alone gives the new route line,
        // and b alone gives the plain route line.
        if (b && b5) {
            s4 = s + " - Local route will be updated (LOCAL WALKWAYS ARE ALSO MODIFIED) \n";
        } else if (b5) {
            s4 = s + " - New walkable route will be uploaded \n";
        } else {
            s4 = s;
            if (b) {
                s4 = s + " - Local route will be updated \n";
            }
        }
        if (b2) {
            s5 = s4 + " - coverage will be updated \n";
        } else {
            s5 = s4;
        }
        String s6;
        if (b4) {
            s6 = s5 + " - Deployment plan will be uploaded \n";
        } else {
            s6 = s5;
        }
        String s7;
        if (b3) {
            s7 = s6 + " - Beacons status will be uploaded \n";
        } else {
            s7 = s6;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setCancelable(false);
        builder.setTitle(StringRes.sync_title);
        builder.setMessage(s7);
        // Confirm sits in the negative button slot and Skip in the positive one. Confirm
        // synchronizes; Skip returns to the current mode without syncing.
        builder.setNegativeButton(StringRes.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.synchronizeData();
            }
        });
        builder.setPositiveButton(StringRes.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.switchToMode(MainView.this.controller.getMode());
            }
        });
        this.showDialogBuilder(builder);
    }

    @Override
    public void onBeaconActionSelected(final String s) {
        // Single scan is on for every action except Replace, which turns it off. An unknown action
        // leaves the previous instructions in place but still shows the fragment.
        this.unlockBeaconFragment.setSingleScan(true);
        int n;
        switch (s) {
            case "Remove":
                n = 0;
                break;
            case "Replace":
                n = 1;
                break;
            case "Synchronize Adv ID":
                n = 2;
                break;
            case "Replace battery":
                n = 3;
                break;
            default:
                n = -1;
                break;
        }
        switch (n) {
            case 0:
                this.unlockBeaconFragment.setInstructions("Scan the beacon to be removed", "");
                break;
            case 1:
                this.unlockBeaconFragment.setSingleScan(false);
                this.unlockBeaconFragment.setInstructions("Scan the beacon scheduled for replacement", "");
                break;
            case 2:
                this.unlockBeaconFragment.setInstructions("Scan the beacon to be updated", "");
                break;
            case 3:
                this.unlockBeaconFragment.setInstructions("Replace the batteries and scan the beacon", "");
                break;
            default:
                break;
        }
        // commitAllowingStateLoss lets this run even after the activity state has been saved, at
        // the cost of the change not being kept in that saved state.
        this.getSupportFragmentManager().beginTransaction().show(this.unlockBeaconFragment).commitAllowingStateLoss();
    }

    public void confirmExit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(StringRes.exit));
        builder.setMessage(this.getString(StringRes.exit_message));
        builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        builder.setPositiveButton(this.getString(StringRes.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // The exit is logged before the activity finishes with result code 1.
                MainView.this.controller.logEvent("Exit");
                MainView.this.exitWithResult();
            }
        });
        builder.setNegativeButton(this.getString(StringRes.decline), null);
        this.showDialogBuilder(builder);
    }

    @Override
    public void requestBleEnable() {
        // Acts only on API 33 and above; below that, the enable button in initBottomViews uses
        // ConnectivityHelper and this does nothing. Requests within 1000 ms of the last recorded
        // result are skipped. Example: a result at 10 000 ms and a call at 10 600 ms give 600,
        // which is not above 1000, so nothing launches; a call at 11 200 ms launches. Without a
        // controller it always goes on.
        if (Build.VERSION.SDK_INT >= 33) {
            final boolean b = this.controller == null || System.currentTimeMillis() - this.controller.getLastUpdate() > 1000L;
            if (b) {
                BluetoothAdapter defaultAdapter;
                if (Build.VERSION.SDK_INT >= 31) {
                    defaultAdapter = ((BluetoothManager) this.getSystemService("bluetooth")).getAdapter();
                } else {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                // A null adapter (no Bluetooth hardware) or an already enabled adapter means there
                // is nothing to request.
                if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                    // The action is BluetoothAdapter.ACTION_REQUEST_ENABLE; the outcome reaches
                    // recordResultTime through activityLauncher.
                    this.activityLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                }
            }
        }
    }

    @Override
    public void showDialog(final AlertDialog dialog, final int n, final int n2) {
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    // 51 is Gravity.TOP | Gravity.LEFT, so x and y become offsets from the
                    // top-left corner. The attributes are set before show so that the first layout
                    // already uses them.
                    attributes.gravity = 51;
                    attributes.x = n;
                    attributes.y = n2;
                    dialog.show();
                }
            });
        }
    }

    public void showSensorsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Sensors").setPositiveButton(android.R.string.ok, null).setIcon(MipmapRes.ic_launcher);
        final View inflate = this.getLayoutInflater().inflate(LayoutRes.dialog_sensors, null);
        // Each sensor fills two indicators: "available" is selected unless the state is
        // NOT_AVAILABLE, and "running" is selected only for RUNNING. Status entries are looked up
        // by the text of the matching NotificationStrings resource.
        final Map<String, SENSORSTATE> naoSensorsStatus = NaoServiceManager.getService().getNaoContext().getSensorsManager().getNaoSensorsStatus();
        final String string = this.getString(NotificationStrings.sensor_ble);
        inflate.findViewById(IdRes.ble_available).setSelected(!naoSensorsStatus.get(string).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.ble_running).setSelected(naoSensorsStatus.get(string).equals(SENSORSTATE.RUNNING));
        final String string2 = this.getString(NotificationStrings.sensor_wifi);
        inflate.findViewById(IdRes.wifi_available).setSelected(!naoSensorsStatus.get(string2).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.wifi_running).setSelected(naoSensorsStatus.get(string2).equals(SENSORSTATE.RUNNING));
        final String string3 = this.getString(NotificationStrings.sensor_gps);
        inflate.findViewById(IdRes.gps_available).setSelected(!naoSensorsStatus.get(string3).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.gps_running).setSelected(naoSensorsStatus.get(string3).equals(SENSORSTATE.RUNNING));
        final String string4 = this.getString(NotificationStrings.sensor_accelerometer);
        inflate.findViewById(IdRes.accelerometer_available).setSelected(!naoSensorsStatus.get(string4).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.accelerometer_running).setSelected(naoSensorsStatus.get(string4).equals(SENSORSTATE.RUNNING));
        final String string5 = this.getString(NotificationStrings.sensor_compass);
        inflate.findViewById(IdRes.compass_available).setSelected(!naoSensorsStatus.get(string5).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.compass_running).setSelected(naoSensorsStatus.get(string5).equals(SENSORSTATE.RUNNING));
        final String string6 = this.getString(NotificationStrings.sensor_gyroscope);
        inflate.findViewById(IdRes.gyroscope_available).setSelected(!naoSensorsStatus.get(string6).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.gyroscope_running).setSelected(naoSensorsStatus.get(string6).equals(SENSORSTATE.RUNNING));
        final String string7 = this.getString(NotificationStrings.sensor_pressure);
        inflate.findViewById(IdRes.pressure_available).setSelected(!naoSensorsStatus.get(string7).equals(SENSORSTATE.NOT_AVAILABLE));
        inflate.findViewById(IdRes.pressure_running).setSelected(naoSensorsStatus.get(string7).equals(SENSORSTATE.RUNNING));
        builder.setView(inflate);
        this.showDialogBuilder(builder);
    }

    @Override
    public void showCount(final int n) {
        // The count is forwarded only while a mission run is active; otherwise it is dropped.
        if (this.controller.getMissionManager() != null && this.controller.getMissionManager().isActive()) {
            this.qualityProgressFragment.setProgress(n);
        }
    }

    @Override
    public void showAlert(final String s, final String text, final int n) {
        // Posts a notification with id n, so a later alert with the same id replaces this one.
        // Tapping it reopens this activity.
        final NotificationManager systemService = (NotificationManager) this.getSystemService("notification");
        final Intent intent = new Intent(this, MainView.class);
        // 603979776 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, which brings an
        // existing instance to the front instead of stacking a new one. The timestamp action makes
        // each intent distinct, so PendingIntent.getActivity returns a new PendingIntent rather
        // than matching an earlier one.
        intent.setFlags(603979776);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // 67108864 is PendingIntent.FLAG_IMMUTABLE.
        final PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 67108864);
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is NotificationManager.IMPORTANCE_LOW. The channel is created on every
            // call; creating a channel that already exists does not change its importance.
            final NotificationChannel channel = new NotificationChannel(this.getString(StringRes.notification_channel_id), this.getString(StringRes.notification_channel_name), 2);
            channel.setDescription(this.getString(StringRes.notification_channel_description));
            systemService.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channel.getId()).setSmallIcon(MipmapRes.ic_launcher).setContentTitle(s).setContentIntent(activity).setContentText(text).setAutoCancel(false).build();
        } else {
            // Before API 26 the builder sets defaults 7, which is Notification.DEFAULT_ALL (sound,
            // vibration and lights). In both branches auto-cancel is off, so a tap leaves the
            // notification in place until dismissAll or the user clears it.
            notification = new NotificationCompat.Builder(this).setSmallIcon(MipmapRes.ic_launcher).setContentTitle(s).setContentIntent(activity).setContentText(text).setAutoCancel(false).setDefaults(7).build();
        }
        systemService.notify(n, notification);
    }

    public void openBeaconSettings() {
        final DialogFragment fragment = new OptionsFragment(this.controller);
        fragment.setStyle(0, StyleRes.FullScreenDialog);
        fragment.show(this.getSupportFragmentManager(), "Settings");
    }

    @Override
    public void refreshNavigationMenu() {
        // The key badge shows the first third of the production key plus two dots; a 12-character
        // key shows 4 characters. A null key leaves the badge empty.
        String substring = NaoApplication.current.getProductionKey();
        if (substring != null) {
            substring = substring.substring(0, substring.length() / 3) + "..";
        }
        final TextView textView = (TextView) this.navigationView.getMenu().findItem(IdRes.menu_key_info).getActionView().findViewById(IdRes.badge_text);
        ((GradientDrawable) textView.getBackground()).setColor(this.getResources().getColor(ColorRes.key_badge));
        textView.setText(substring);
        // Choosing another API key is only offered with more than one application, matching the
        // early return in showApiKeyDialog.
        this.navigationView.getMenu().findItem(IdRes.menu_api_key).setEnabled(NaoApplication.getAppNames().length > 1);
        final TextView textView2 = (TextView) this.navigationView.getMenu().findItem(IdRes.menu_environment).getActionView().findViewById(IdRes.badge_text);
        textView2.setText(this.controller.isBetaEnvironment() ? "BETA" : "PROD");
        ((GradientDrawable) textView2.getBackground()).setColor(this.controller.isBetaEnvironment() ? this.getResources().getColor(ColorRes.beta_badge) : this.getResources().getColor(ColorRes.prod_badge));
        // Quality control mode hides the environment, API key and sync items. Replay is shown only
        // when the controller reports replay files.
        final boolean qualityControlMode = AppEnvironment.getInstance().isQualityControlMode();
        this.navigationView.getMenu().findItem(IdRes.menu_environment).setVisible(!qualityControlMode);
        this.navigationView.getMenu().findItem(IdRes.menu_api_key).setVisible(!qualityControlMode);
        this.navigationView.getMenu().findItem(IdRes.menu_sync).setVisible(!qualityControlMode);
        this.navigationView.getMenu().findItem(IdRes.menu_replay).setVisible(this.controller.hasReplayFiles());
    }

    @Override
    public void startScanLabel() {
        Log.restricted(this.getClass().getSimpleName(), "startScanLabel >> checkAndRequest");
        // The camera permission is checked with request code 4. When the check returns false
        // nothing launches here, and a later permission answer is passed to every presenter by
        // onRequestPermissionsResult.
        if (PermissionHelper.checkAndRequest(this.getActivity(), "android.permission.CAMERA", 4, "You must validate a permission to use this feature", null)) {
            Log.restricted(this.getClass().getSimpleName(), "startScanLabel >> checked");
            // The capture screen opens 200 ms later through a Handler bound to the calling
            // thread's looper, so this must be called from a thread with a looper, such as the UI
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.restricted(this.getClass().getSimpleName(), "startScanLabel >> CaptureView");
                    Intent intent;
                    if (AppEnvironment.getInstance().isMultiDeviceMode()) {
                        intent = new Intent(MainView.this.getActivity(), QCCaptureView.class);
                        // In quality control and tag activation a device is scanned while a run is
                        // active, otherwise a box; the known box labels are passed along.
                        intent.putExtra("ITEM_TYPE", MainView.this.controller.getMissionManager().isActive() ? "Device" : "Box");
                        intent.putStringArrayListExtra("BOX_LABEL_LIST", MainView.this.controller.getMissionManager().getBoxNames());
                    } else {
                        intent = new Intent(MainView.this.getActivity(), CaptureView.class);
                    }
                    // Uses request code 2. The result arrives in onActivityResult, which hands it
                    // to every presenter.
                    MainView.this.getActivity().startActivityForResult(intent, 2);
                }
            }, 200L);
        }
    }

    public void showSettingsFragment() {
        if (!this.isFinishing()) {
            // Posted to the UI thread and skipped while finishing, so it can be called from any
            // thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final DialogFragment fragment = new FilterFragment(MainView.this.controller);
                    fragment.setStyle(0, StyleRes.FullScreenDialog);
                    fragment.show(MainView.this.getSupportFragmentManager(), "Settings");
                }
            });
        }
    }

    @Override
    public void showSyncList(final List list) {
        // Lists unsynced measurements and offers a retry. Example: entries m1 and m2 add " - Some
        // measurements did not get uploaded ( m1 / m2 / )". Confirm retries synchronizeData, and
        // Decline returns to the current mode.
        String s = "The following did not get synced. Do you want to retry?\n";
        final int size = list.size();
        if (size > 0) {
            s = s + " - Some measurements did not get uploaded ( ";
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                s += (String) iterator.next() + " / ";
            }
            s = s + ")\n";
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.sync_title);
        builder.setMessage(s);
        builder.setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.synchronizeData();
            }
        });
        builder.setNegativeButton(StringRes.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.switchToMode(MainView.this.controller.getMode());
            }
        });
        this.showDialogBuilder(builder);
    }

    @Override
    public void showPdbUpdated() {
        // Short toast (duration 0); the error variants use the long duration 1.
        this.showMessage(this.getString(StringRes.deployment_saved), 0);
    }

    public void shareText() {
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The text shared is the last log's comments file (name, mode, markers, label), else its name.
        final LogFile log = MeasurementLogger.getInstance().getLastEntry();
        // Without a last log entry, the chooser still opens with no text attached. If the comments
        // file cannot be read, the log's file name is shared instead.
        if (log != null) {
            try {
                intent.putExtra(Intent.EXTRA_TEXT, app.json.FileUtils.readFile(log.getCommentsPath()));
            } catch (Exception e) {
                intent.putExtra(Intent.EXTRA_TEXT, log.getGwlFileName());
            }
        }
        this.startActivity(Intent.createChooser(intent, this.getString(StringRes.share_title)));
    }

    @Override
    public void showWarningBanner(final String s) {
        // This check runs on the calling thread. While the banner is attached a new message is
        // dropped, so the first warning text stays until the banner is closed.
        if (this.warningBanner != null && this.warningBanner.getParent() != null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainView.this.warningBanner == null) {
                    MainView.this.warningBanner = MainView.this.getLayoutInflater().inflate(LayoutRes.banner_warning, null);
                    MainView.this.warningBanner.setFocusable(false);
                    ((TextView) MainView.this.warningBanner.findViewById(IdRes.banner_title)).setText(MainView.this.getString(StringRes.warning_title));
                    // The close button removes the banner but keeps the inflated view for reuse by
                    // later warnings.
                    MainView.this.warningBanner.findViewById(IdRes.banner_close).setOnClickListener((view) -> this.onDismiss(view));
                }
                if (MainView.this.bannerContainer.indexOfChild(MainView.this.warningBanner) == -1) {
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The banner is
                    // appended after any banners already in the container.
                    MainView.this.bannerContainer.addView(MainView.this.warningBanner, -1, -2);
                }
                ((TextView) MainView.this.warningBanner.findViewById(IdRes.banner_message)).setText(String.format(MainView.this.getString(StringRes.warning_format), s));
            }

            private void onDismiss(final View view) {
                MainView.this.bannerContainer.removeView(MainView.this.warningBanner);
            }
        });
    }

    @Override
    public void showDialogBuilder(final AlertDialog.Builder builder) {
        // Central dialog helper: builder.show creates and shows a new dialog on the UI thread on
        // each call, and nothing is shown once the activity is finishing.
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }

    public void showLogUploadDialog() {
        // Unlike most dialogs here, this one is shown directly rather than through
        // showDialogBuilder, so it must be called on the UI thread, as the drawer menu does.
        final View inflate = LayoutInflater.from(this).inflate(LayoutRes.dialog_send_log, null);
        final EditText editText = (EditText) inflate.findViewById(IdRes.log_message_input);
        new AlertDialog.Builder(this).setPositiveButton("Send log", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // Uploads the SDK log with the current environment's API key and the typed
                // message. Both outcomes are logged at error level and reported through
                // showLongMessage, which posts to the UI thread.
                NAOServicesConfig.uploadNAOLogInfo(MainView.this.getApplicationContext(), MainView.this.controller.getEnvironment().getApiKey(), editText.getText().toString(), new ICallback() {
                    @Override
                    public void onFailure(final String message) {
                        Log.alwaysError("ServicesActivity", "onFailure: " + message);
                        MainView.this.controller.getMainView().showLongMessage("Log upload failure: " + message);
                    }

                    @Override
                    public void onSuccess(final String message) {
                        Log.alwaysError("ServicesActivity", "onSuccess: " + message);
                        MainView.this.controller.getMainView().showLongMessage("Logs uploaded");
                    }
                });
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                dialogInterface.cancel();
            }
        }).setView(inflate).setCancelable(false).create().show();
    }

    @Override
    public void hideSyncBanner() {
        // Removes the banner added by showPdbMessage2; unlike the add, this runs on the caller's
        // thread. Removing a banner that is not attached changes nothing.
        this.bannerContainer.removeView(this.syncBanner);
    }

    public void exitWithResult() {
        // Result code 1 marks the exit confirmed in confirmExit; closeSite finishes with 2.
        this.setResult(1);
        this.finish();
    }

    @Override
    public void refreshUi() {
        // Refreshes only the tracking panel; updateView refreshes every presenter.
        this.trackingPanel.update();
    }

    public void setupModeList(final List list, final Boolean b) {
        // Installs a new adapter for the given modes on each call. b TRUE then selects
        // AppEnvironment's default mode, and FALSE keeps the current one.
        this.modeAdapter = new IconDropdownAdapter(this, this.controller, this.controller.getMapView().getIconProvider().getLabelToIcon(), list) {};
        this.modeSpinner.setAdapter(this.modeAdapter);
        this.selectMode(b ? AppEnvironment.getInstance().getDefaultMode() : this.getCurrentMode());
    }

    @Override
    public void showMissionFound() {
        if (!this.isFinishing()) {
            // Uses the platform fragment manager, not the support one used by the other dialogs.
            new MissionPickerDialog().show(this.getFragmentManager(), "missions_dialog");
        }
    }

    @Override
    public void stopCountdown() {
        if (this.countdownTimer != null) {
            // Stops the countdown created by showResult; before the first showResult there is
            // nothing to stop.
            this.countdownTimer.stop(this);
        }
    }

    /**
     * Confirmation shared by environment switches (b true) and application key changes (b false).
     * OK calls controller.changeEnvironment with s and the environment: for a switch, s is the
     * current application; for a key change, s is the new application with BETA. Cancel does
     * nothing.
     */
    public void showEnvironmentConfirm(final boolean b, final String s, final AppSession.Environment2 environment2, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(b ? "Switch environment?" : "Change application key?");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.changeEnvironment(s, environment2);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
            }
        });
        // Only the failed-sync messages from switchEnvironment and changeApplicationKey contain
        // this phrase, so only they get RETRY. A retry reruns the whole flow from the start.
        if (message.contains("Synchro failed.")) {
            builder.setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    if (b) {
                        MainView.this.switchEnvironment();
                    } else {
                        MainView.this.changeApplicationKey(s);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        this.showDialogBuilder(builder);
    }

    @Override
    public void showPdbError() {
        // Long toast for a deployment plan error.
        this.showMessage(this.getString(StringRes.deployment_error), 1);
    }

    @Override
    public void showRetry() {
        // The banner is inflated once with its title and message text. Later calls only re-add it
        // if it was closed.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainView.this.retryBanner == null) {
                    MainView.this.retryBanner = MainView.this.getLayoutInflater().inflate(LayoutRes.banner_retry, null);
                    MainView.this.retryBanner.setFocusable(false);
                    ((TextView) MainView.this.retryBanner.findViewById(IdRes.banner_title)).setText(MainView.this.getString(StringRes.retry_title));
                    ((TextView) MainView.this.retryBanner.findViewById(IdRes.banner_message)).setText(String.format(MainView.this.getString(StringRes.retry_format), MainView.this.getString(StringRes.app_name)));
                    MainView.this.retryBanner.findViewById(IdRes.banner_close).setOnClickListener((view) -> this.onDismiss(view));
                }
                if (MainView.this.bannerContainer.indexOfChild(MainView.this.retryBanner) == -1) {
                    MainView.this.bannerContainer.addView(MainView.this.retryBanner, -1, -2);
                }
            }

            private void onDismiss(final View view) {
                MainView.this.bannerContainer.removeView(MainView.this.retryBanner);
            }
        });
    }

    public void showDialogOnUi(final Dialog dialog) {
        // Same thread and finishing guards as showDialogBuilder, but shows an existing dialog
        // instead of building a new one.
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void showPdbMessage2() {
        // Sync banner, inflated once with its text. hideSyncBanner or its close button removes it,
        // and a later call re-adds the same view.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainView.this.syncBanner == null) {
                    MainView.this.syncBanner = MainView.this.getLayoutInflater().inflate(LayoutRes.banner_sync, null);
                    MainView.this.syncBanner.setFocusable(false);
                    ((TextView) MainView.this.syncBanner.findViewById(IdRes.banner_title)).setText(MainView.this.getString(StringRes.sync_banner_title));
                    ((TextView) MainView.this.syncBanner.findViewById(IdRes.banner_message)).setText(String.format(MainView.this.getString(StringRes.sync_banner_format), MainView.this.getString(StringRes.app_name)));
                    MainView.this.syncBanner.findViewById(IdRes.banner_close).setOnClickListener((view) -> this.onDismiss(view));
                }
                if (MainView.this.bannerContainer.indexOfChild(MainView.this.syncBanner) == -1) {
                    MainView.this.bannerContainer.addView(MainView.this.syncBanner, -1, -2);
                }
            }

            private void onDismiss(final View view) {
                MainView.this.bannerContainer.removeView(MainView.this.syncBanner);
            }
        });
    }

    @Override
    public void reloadModes() {
        // TRUE selects the default mode after the mode list is rebuilt.
        this.setupModeSpinner(Boolean.TRUE);
    }

    @Override
    public boolean isClosing() {
        return this.isFinishing();
    }

    public void showSynchronizing() {
        // Title and message are both the please_wait text.
        this.showProgress(this.getString(StringRes.please_wait), this.getString(StringRes.please_wait), false, false);
    }

    @Override
    public void closeDialogs() {
        // Only the beacon info dialog is closed; other open dialogs stay.
        if (this.infoFragment != null && this.infoFragment.getDialog() != null && this.infoFragment.getDialog().isShowing()) {
            this.infoFragment.dismiss();
        }
    }

    @Override
    public void clearState() {
        // Returns the pager to page 0 and hides the tab bar; showNotice shows it again.
        this.viewPager.setCurrentItem(0);
        this.tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void showBleStatus(final boolean b) {
        final String string = this.getString(StringRes.ble_disconnected);
        String s;
        if (b) {
            s = this.getString(StringRes.ble_connected);
        } else {
            s = string;
        }
        this.showMessage(s, 1);
    }

    @Override
    public void showProgress(final int n) {
        // Updates the bar of a progress screen that is already shown. Before onCreate creates
        // progressHelper, or when onCreate returned early, this does nothing.
        if (this.progressHelper != null) {
            this.progressHelper.updateProgressBar(n);
        }
    }

    @Override
    public void showPrompt() {
        // Shown one at a time; a request while it is already showing is ignored.
        if (!this.isFinishing() && !this.promptDialog.isShowing()) {
            this.showDialogOnUi(this.promptDialog);
        }
    }

    @Override
    public void showServiceStarted() {
        // Sets VISIBLE here. showServiceStopped uses INVISIBLE (4), which hides the panel but
        // keeps its space in the layout.
        this.bottomPanel.setVisibility(0);
    }

    @Override
    public void dismissAll() {
        // Cancels every notification this app posted, including the alerts from showAlert.
        if (!this.isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NotificationManager) MainView.this.getActivity().getSystemService("notification")).cancelAll();
                }
            });
        }
    }

    @Override
    public void updateView() {
        if (!this.isFinishing()) {
            // Refreshes every presenter in controlPanels on the UI thread, in list order.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < MainView.this.controlPanels.size(); ++i) {
                        ((PresenterBase) MainView.this.controlPanels.get(i)).refresh();
                    }
                }
            });
        }
    }

    @Override
    public void showMap() {
        // When the quality fragments exist, both are hidden; otherwise the beacon configuration
        // fragment is hidden. In both cases the map is shown, and mapVisible is set before the
        // transaction is applied.
        this.mapVisible = true;
        FragmentTransaction transaction;
        if (this.qualityControlFragment != null) {
            transaction = this.getSupportFragmentManager().beginTransaction().hide(this.qualityControlFragment).hide(this.qualityProgressFragment);
        } else {
            transaction = this.getSupportFragmentManager().beginTransaction().hide(this.melteRaFragment);
        }
        transaction.show(this.mapFragment).commitAllowingStateLoss();
    }

    @Override
    public void selectMode(final String s) {
        // Setting the selection fires the listener from setupModeSpinner when the position
        // changes, which stops trackable sync and reports the mode to the controller.
        this.modeSpinner.setSelection(this.modeAdapter.getPosition(s));
    }

    @Override
    public void showPdbPending() {
        // Progress screen for a deployment plan load. showLoadingMap and showBusy do the same with
        // their own titles, and hideProgress ends any of them.
        this.showProgress(this.getString(StringRes.loading_deployment), this.getString(StringRes.please_wait), false, false);
    }

    @Override
    public void showPdbMessage(final String s) {
        if (this.progressHelper != null) {
            this.progressHelper.updateProgressMessage(s);
        }
    }

    @Override
    public void showQualityProgress() {
        this.getSupportFragmentManager().beginTransaction().hide(this.qualityControlFragment).show(this.qualityProgressFragment).commitAllowingStateLoss();
        this.updateView();
    }

    @Override
    public void showLoadingMap() {
        this.showProgress(this.getString(StringRes.loading_map), this.getString(StringRes.please_wait), false, false);
    }

    @Override
    public void showBusy() {
        this.showProgress(this.getString(StringRes.loading_site), this.getString(StringRes.please_wait), false, false);
    }

    @Override
    public void showProgress(final String s, final String s2, final boolean b, final boolean b2) {
        // Every text progress screen goes through here; without a progressHelper the call is
        // ignored.
        if (this.progressHelper != null) {
            this.progressHelper.showProgressBar(s, s2, b, null, b2);
        }
    }

    @Override
    public void showTitle(final String title, final String message) {
        ((Vibrator) this.getSystemService("vibrator")).vibrate(500L);
        // Vibrates for 500 ms like vibrate, then shows the title and message with a single OK
        // button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(MipmapRes.ic_launcher);
        this.showDialogBuilder(builder);
    }

    @Override
    public void showMissionName(final String s) {
        if (this.melteRaFragment != null) {
            this.melteRaFragment.showStatus(s);
        }
    }

    @Override
    public void clearViews() {
        // Hides the beacon action fragment shown by onBeaconActionSelected; closeCurrentScreen
        // does the same.
        this.getSupportFragmentManager().beginTransaction().hide(this.unlockBeaconFragment).commitAllowingStateLoss();
    }

    @Override
    public void closeCurrentScreen() {
        this.clearViews();
    }

    @Override
    public void showOfflineExit() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // -1 is the positive button, labelled exit, which starts a site sync; cancel just
                // closes.
                if (n == -1) {
                    MainView.this.controller.startSiteSync();
                }
            }
        };
        this.showDialogBuilder(new AlertDialog.Builder(this).setMessage(StringRes.sync_quit_message).setPositiveButton(StringRes.exit, listener).setNegativeButton(StringRes.cancel, listener));
    }

    @Override
    public void showFixSaved() {
        this.showMessage(this.getString(StringRes.beacon_saved), 0);
    }

    @Override
    public void showPopupList(final View view, final List list, final AdapterView.OnItemClickListener onItemClickListener) {
        // Builds a vertical list (orientation 1) inside a focusable popup. A click runs the
        // caller's listener and then dismisses the popup.
        final PopupWindow popupWindow = new PopupWindow(this);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(this.getResources().getColor(ColorRes.popup_background));
        final ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        listView.setOnItemClickListener((parent, v, position, id) -> notifyItemClickAndDismiss(onItemClickListener, popupWindow, parent, v, position, id));
        linearLayout.addView(listView);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(-2);
        popupWindow.setHeight(-2);
        popupWindow.setContentView(linearLayout);
        // Anchored below the drawer toggle and shifted down by the toolbar bottom minus the toggle
        // bottom. Example: a toolbar bottom of 168 and a toggle bottom of 140 give an offset of 28
        // pixels.
        popupWindow.showAsDropDown(this.drawerToggleButton, 0, this.findViewById(IdRes.toolbar).getBottom() - this.drawerToggleButton.getBottom());
    }

    @Override
    public Handler getHandler() {
        // Handler on the background thread; null until onPostCreate has run.
        return this.backgroundHandler;
    }

    @Override
    public void showFixError() {
        this.showMessage(this.getString(StringRes.upload_failed), 1);
    }

    @Override
    public void showLoading() {
        // Swaps the map for the beacon configuration fragment and clears mapVisible, so
        // isMissionPanelVisible becomes true.
        this.mapVisible = false;
        this.getSupportFragmentManager().beginTransaction().hide(this.mapFragment).show(this.melteRaFragment).commitAllowingStateLoss();
    }

    @Override
    public void showExitPrompt() {
        // No finishing check here; showDialogOnUi performs it.
        if (!this.exitDialog.isShowing()) {
            this.showDialogOnUi(this.exitDialog);
        }
    }

    @Override
    public void showWifiRequired() {
        // Vibrates only when the dialog is about to show, not for repeated warnings while it is
        // open.
        if (!this.isFinishing() && !this.wifiDialog.isShowing()) {
            this.vibrate();
            this.showDialogOnUi(this.wifiDialog);
        }
    }

    @Override
    public void showBleError() {
        if (!this.isFinishing() && !this.bleDialog.isShowing()) {
            this.vibrate();
            this.showDialogOnUi(this.bleDialog);
        }
    }

    @Override
    public void showHotspotWarning() {
        // Goes through showWarningBanner, so while another warning is attached this text is
        // dropped.
        this.showWarningBanner("The Wi-Fi hotspot is on: Wi-Fi positioning needs it off.");
    }

    @Override
    public void showWifiOff() {
        // Removes the warning banner whatever warning it shows; the removal is posted to the UI
        // thread.
        this.runOnUiThread(() -> this.bannerContainer.removeView(this.warningBanner));
    }

    @Override
    public void showFixUnavailable() {
        this.showLongMessage("Location temporarily unavailable");
    }

    @Override
    public void showOutOfService() {
        this.showLongMessage("Location service out of service");
    }

    @Override
    public void showCompassWarning() {
        this.showLongMessage("Please calibrate the compass: move the phone in a figure eight");
    }

    @Override
    public void showSensorJamWarning() {
        this.showLongMessage("The sensors are jammed: please restart positioning");
    }

    @Override
    public void showSensorsReady() {
        // Ready sensors end whatever progress screen is open.
        this.hideProgress();
    }

    @Override
    public void showTrackingInfo() {
        // Shows the tab bar with the trackables tab (2) in place of the device list tab (1).
        this.showNotice("trackables_fragment");
    }

    @Override
    public void setRecordingState(final boolean pending) {
        // Stores the pending flag on the FilterSettings singleton, then refreshes the tracking
        // panel so it can reflect the flag.
        FilterSettings.getInstance().syncPending = pending;
        this.refreshUi();
    }

    @Override
    public void hideMap() {
        this.hideProgress();
    }

    @Override
    public boolean isMissionPanelVisible() {
        // True whenever the map is not the visible content.
        return !this.mapVisible;
    }

    @Override
    public void showNoMission() {
        this.showMap();
    }

    @Override
    public void showBeaconProcessed(final int id) {
        // During a tag activation run the configured tag counts as activated in its box.
        this.showCount(id);
        // The toast appears whether or not a run is active.
        this.showToast("Beacon " + id + " processed");
    }

    @Override
    public void showLongMessage(final String s) {
        this.showMessage(s, 1);
    }

    @Override
    public void setWifiState(final boolean b) {
        // Exactly one of the two bottom layouts is visible: ble_enabled_layout for true, and
        // ble_disabled_layout (with the enable button) for false. hideBottomLayouts hides all
        // three views.
        this.constraintPanel.setVisibility(0);
        this.bottomLayoutOne.setVisibility(b ? 0 : 8);
        this.bottomLayoutTwo.setVisibility(b ? 8 : 0);
    }

    @Override
    public void closeMenu() {
        // INVISIBLE (4) hides the spinner; isMenuShowing reports only VISIBLE (0).
        this.modeSpinner.setVisibility(4);
    }

    @Override
    public void showBeaconInfo(final int n) {
        (this.infoFragment = BeaconTabsFragment.newInstance(n, false)).setStyle(0, StyleRes.FullScreenDialog);
        // The beacon index is also the fragment tag. The new dialog replaces infoFragment, so
        // later updates target it.
        this.infoFragment.show(this.getSupportFragmentManager(), String.valueOf(n));
    }

    @Override
    public void selectCalibration() {
        // Selecting the Calibration entry triggers the spinner listener just as a user choice
        // would.
        this.selectMode("Calibration");
    }

    @Override
    public String getCurrentMode() {
        return AppEnvironment.getInstance().getMode();
    }

    @Override
    public void showTrackablesTab() {
        // Moves to the trackables page only while the tab bar is visible (0).
        if (this.tabLayout.getVisibility() == 0) {
            this.viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void refreshModeIcon() {
        // Posted to the UI thread because the icon lookup writes to the mode image view.
        this.runOnUiThread(() -> this.updateModeIcon());
    }

    @Override
    public void showEmpty() {
        this.showMessage(this.getString(StringRes.upload_done), 0);
    }

    @Override
    public void selectTrackablesTab() {
        // Selecting tab 2 moves the pager through the tab listener in initTabs.
        this.tabLayout.getTabAt(2).select();
    }

    @Override
    public void hideProgress() {
        // Exceptions while hiding are printed and ignored.
        try {
            if (this.progressHelper != null) {
                this.progressHelper.hideProgressBar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showNotice(final String s) {
        // Tab 0 is always kept, and tabs 1 and 2 are shown one at a time: trackables_fragment
        // chooses tab 2 and bluespot_listener_fragment chooses tab 1. Any other value leaves the
        // tab views as they were. The bar is made visible in every case.
        switch (s) {
            case "trackables_fragment":
                this.tabLayout.getTabAt(1).view.setVisibility(8);
                this.tabLayout.getTabAt(2).view.setVisibility(View.VISIBLE);
                break;
            case "bluespot_listener_fragment":
                this.tabLayout.getTabAt(2).view.setVisibility(8);
                this.tabLayout.getTabAt(1).view.setVisibility(View.VISIBLE);
                break;
        }
        this.tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReady() {
    }

    @Override
    public boolean isMenuShowing() {
        return this.modeSpinner.getVisibility() == 0;
    }

    @Override
    public void showNothingToUpload() {
        this.showMessage(this.getString(StringRes.nothing_to_upload), 0);
    }

    @Override
    public void showNewBeaconInfo() {
        (this.infoFragment = BeaconTabsFragment.newInstance(0, true)).setStyle(0, StyleRes.FullScreenDialog);
        this.infoFragment.show(this.getSupportFragmentManager(), String.valueOf(0));
    }

    @Override
    public void showSyncFailure() {
        // -2 is the negative button, quit, which returns to the menu; -1 is the positive button,
        // retry, which starts the site sync again.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2:
                        MainView.this.controller.exitToMenu();
                        break;
                    case -1:
                        MainView.this.controller.startSiteSync();
                        break;
                }
            }
        };
        this.showDialogBuilder(new AlertDialog.Builder(this).setMessage("Unable to synchronize current deployment. Please check your connection and retry.").setPositiveButton("retry", listener).setNegativeButton("quit", listener));
    }

    @Override
    public boolean isSecondaryTabShown() {
        // Any page other than map page 0 counts as secondary.
        return this.viewPager.getCurrentItem() != 0;
    }

    @Override
    public void showHome() {
        // Hides the map and the progress fragment, shows the quality control fragment, then
        // refreshes every presenter.
        this.getSupportFragmentManager().beginTransaction().hide(this.mapFragment).hide(this.qualityProgressFragment).show(this.qualityControlFragment).commitAllowingStateLoss();
        this.updateView();
    }

    public MainController getController() {
        return this.controller;
    }

    @Override
    public void showStopped() {
        if (this.melteRaFragment != null) {
            this.melteRaFragment.showRestartDialog();
        }
    }

    @Override
    public void showStatusText(final String str) {
        // An empty label list skips the dialog and synchronizes at once. Otherwise the dialog
        // offers three choices. Keep local returns to the current mode without syncing. Ignore
        // drops the listed trackables from the selection, then syncs. Upload anyway syncs
        // everything.
        if (str.isEmpty()) {
            this.controller.synchronizeData();
            return;
        }
        final String string = this.getString(StringRes.invalid_measurements_title);
        final String string2 = this.getString(StringRes.invalid_measurements_message);
        final String systemProperty = System.getProperty("line.separator");
        final String systemProperty2 = System.getProperty("line.separator");
        final String string3 = this.getString(StringRes.invalid_measurements_question);
        final String systemProperty3 = System.getProperty("line.separator");
        final String systemProperty4 = System.getProperty("line.separator");
        final String string4 = this.getString(StringRes.invalid_measurements_hint);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(string);
        // Message layout: the intro, a tab-indented bullet with the labels, a blank line, the
        // question, a blank line and the hint. line.separator supplies the breaks.
        builder.setMessage(string2 + "\n\t- " + str + systemProperty + systemProperty2 + string3 + systemProperty3 + systemProperty4 + string4);
        builder.setNegativeButton(StringRes.keep_local, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.switchToMode(MainView.this.controller.getMode());
            }
        });
        builder.setPositiveButton(StringRes.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.getTrackableManager().removeSelectedByLabels(str);
                MainView.this.controller.synchronizeData();
            }
        });
        builder.setNeutralButton(StringRes.upload_anyway, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                MainView.this.controller.synchronizeData();
            }
        });
        builder.setCancelable(false);
        this.showDialogBuilder(builder);
    }

    @Override
    public void hideRecording() {
        this.viewPager.setCurrentItem(0);
    }

    @Override
    public void updateBeaconList() {
        // Scan results go to the quality progress fragment during an active run and to the beacon
        // configuration fragment otherwise.
        if (this.controller.getMissionManager() != null && this.controller.getMissionManager().isActive()) {
            this.qualityProgressFragment.onScanned();
        } else {
            this.melteRaFragment.onScanned();
        }
    }

    @Override
    public void showServiceStopped() {
        // INVISIBLE keeps the panel's space in the layout; showServiceStarted shows it again.
        this.bottomPanel.setVisibility(4);
    }

    @Override
    public void showMelteRaSettings() {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Shown as a dialog through the support fragment manager with the tag
        // beacon_conf_settings.
        new BeaconConfSettings().show(fragmentManager, "beacon_conf_settings");
    }

    @Override
    public void showToast(final String s) {
        this.showMessage(s, 0);
    }

    @Override
    public void updateBeaconInfo(final Map map, final String s, final String s2) {
        // Needs a beacon manager, its beacon list and an open info dialog. Example: values {B12:
        // -70} with the dialog's beacon having id B12 set the value -70. The status pair is set
        // whether or not a value matched.
        if (this.controller.getBeaconManager() != null && this.controller.getBeaconManager().getBeaconList() != null && this.infoFragment != null) {
            final BeaconDevice device = this.controller.getBeaconManager().getBeaconList().findById(this.infoFragment.getBeaconIndex());
            if (device != null && map.containsKey(device.getId())) {
                // Map keys are unique, so at most one entry matches the beacon id.
                for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    if (device.getId() != null && device.getId().equals(entry.getKey())) {
                        this.infoFragment.setValue((String) entry.getValue());
                    }
                }
            }
            this.infoFragment.setStatus(s, s2);
        }
    }

    @Override
    public void showReportDialog() {
        // Testers get a severity spinner and three checkboxes. Others get an explanatory message,
        // prefixed with the BLE gap text when the last log's label is BLE_GAP. The spinner and
        // checkboxes exist in both cases but are added to the layout only for testers.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.report_title);
        builder.setIcon(android.R.drawable.ic_menu_upload);
        final LinearLayout view = new LinearLayout(this);
        view.setOrientation(1);
        final Spinner spinner = new Spinner(this);
        final CheckBox checkBox = new CheckBox(this);
        final CheckBox checkBox2 = new CheckBox(this);
        final CheckBox checkBox3 = new CheckBox(this);
        final LogFile log = MeasurementLogger.getInstance().getLastEntry();
        if (AppEnvironment.getInstance().isTesterMode()) {
            final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, ArrayRes.bug_severities, LayoutRes.spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            view.addView(spinner);
            checkBox.setText("Starting problem");
            view.addView(checkBox);
            checkBox2.setText("Too far from real position");
            view.addView(checkBox2);
            checkBox3.setText("On a wrong floor");
            view.addView(checkBox3);
        } else {
            String s = this.getString(StringRes.report_message);
            if (log != null && log.getLabel().equalsIgnoreCase("BLE_GAP")) {
                s = this.getString(StringRes.report_ble_gap) + "\n" + s;
            }
            builder.setMessage(s);
        }
        final EditText editText = new EditText(this);
        // The comment field starts with the comment built from the last session name. When a last
        // log exists with a label and that comment is empty, the label replaces it.
        final String comment = LogFile.buildComment(this.controller.getTrackableManager().getLastSessionName());
        editText.setHint(StringRes.report_hint);
        view.addView(editText);
        editText.setText(comment);
        builder.setCancelable(false);
        builder.setView(view);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // -3 is the neutral Discard button, which finishes the last log entry; -1 is the
                // positive Send button.
                switch (n) {
                    case -3:
                        MainView.this.controller.getRecorder().finishLastEntry();
                        break;
                    case -1:
                        String s2 = editText.getText().toString();
                        int selectedItemPosition;
                        if (AppEnvironment.getInstance().isTesterMode()) {
                            // The controller's bug level only rises; choosing a lower severity
                            // leaves it unchanged.
                            if (spinner.getSelectedItemPosition() > MainView.this.controller.getBugLevel()) {
                                MainView.this.controller.setBugLevel(spinner.getSelectedItemPosition());
                            }
                            // Each checked box is prepended, so the boxes end up in reverse order,
                            // and the severity prefix goes first. Example: boxes one and three
                            // checked, text x and Major bug give M|On a wrong floor|Starting
                            // problem|x.
                            if (checkBox.isChecked()) {
                                s2 = checkBox.getText().toString() + "|" + s2;
                            }
                            if (checkBox2.isChecked()) {
                                s2 = checkBox2.getText().toString() + "|" + s2;
                            }
                            if (checkBox3.isChecked()) {
                                s2 = checkBox3.getText().toString() + "|" + s2;
                            }
                            final String string = spinner.getSelectedItem().toString();
                            if (string.equalsIgnoreCase("Minor bug")) {
                                s2 = "m|" + s2;
                            } else if (string.equalsIgnoreCase("Major bug")) {
                                s2 = "M|" + s2;
                            }
                            selectedItemPosition = spinner.getSelectedItemPosition();
                        } else {
                            // Non-testers always submit severity position 0.
                            selectedItemPosition = 0;
                        }
                        MainView.this.controller.submitFix(s2, selectedItemPosition);
                        break;
                }
            }
        };
        // Send exists only when there is a last log entry. Without one the dialog offers only
        // Discard and, since it is not cancelable, must be closed with that button.
        if (log != null) {
            if (!log.getLabel().isEmpty() && comment.isEmpty()) {
                editText.setText(log.getLabel());
            }
            builder.setPositiveButton(StringRes.send, listener);
        }
        builder.setNeutralButton(StringRes.discard, listener);
        this.showDialogBuilder(builder);
    }

    @Override
    public NaoMapView getMapViewInstance() {
        // The map view comes from mapFragment, so it is available only once that fragment has
        // created its view.
        return this.mapFragment.getMapView();
    }

    /** The filters redraw the map, the screen's main content. */
    public NaoMapView getMainContent() {
        return this.getMapViewInstance();
    }

    public void restoreModeFromIntent() {
        // The MODE extra names the mode to select; the window then keeps the screen on.
        this.selectMode(this.getIntent().getStringExtra("MODE"));
        this.getWindow().setFlags(128, this.windowFlags);
        this.keepScreenOn();
    }

    @Override
    public void showLocationWarning() {
        if (!this.isFinishing() && !this.locationDialog.isShowing()) {
            this.vibrate();
            this.showDialogOnUi(this.locationDialog);
        }
    }

    @Override
    public void showResult(final ScanHelper.ScanCallback2 scanCallback2) {
        // Only the first call creates the helper. Later calls restart it with the first callback
        // and ignore the new one.
        if (this.countdownTimer == null) {
            this.countdownTimer = new ScanHelper(this, 10000L, scanCallback2);
        }
        this.countdownTimer.start(this);
    }

    public void setupModeSpinner(final Boolean b) {
        // Installs the mode list and listeners. The spinner is not clickable and swallows touches,
        // so it opens only through modeContainer.
        this.setupModeList(AppEnvironment.getInstance().getModes(), b);
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView adapterView, final View view, final int n, final long n2) {
                // Trackable sync is stopped before the new mode is reported; the window focus
                // listener below restarts it for Tracking.
                if (MainView.this.modeSpinner.getSelectedItem() != null) {
                    MainView.this.controller.getTrackableManager().stopSync();
                    MainView.this.controller.onModeSelected(MainView.this.modeSpinner.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(final AdapterView adapterView) {
                if (MainView.this.modeSpinner.getSelectedItem() != null) {
                    MainView.this.controller.onModeSelected(MainView.this.modeSpinner.getSelectedItem().toString());
                }
            }
        });
        // When the window regains focus, for example after a dialog closes, Tracking mode restarts
        // trackable sync. In the two Infra modes the selected beacon is set again to itself.
        this.modeSpinner.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(final boolean b) {
                if (b && MainView.this.modeSpinner.getSelectedItem().toString().equals("Tracking")) {
                    MainView.this.controller.getTrackableManager().startSync();
                }
                if (b && (MainView.this.modeSpinner.getSelectedItem().toString().equals("Infra. Install") || MainView.this.modeSpinner.getSelectedItem().toString().equals("Infra. Check"))) {
                    MainView.this.controller.getBeaconManager().setSelectedBeacon(MainView.this.controller.getBeaconManager().getSelectedBeacon());
                }
            }
        });
        this.modeSpinner.setClickable(false);
        this.modeSpinner.setOnTouchListener((v, event) -> ignoreTouch(v, event));
    }

    @Override
    public void showBleDisconnected() {
        this.showMessage(this.getString(StringRes.ble_disconnected), 1);
    }

    public boolean checkCanChangeMode(final String str) {
        // The checks run in order, and the first that applies shows its reason and returns false:
        // an active quality control run, recording when logging mode is not allowed, a running
        // configurator mission, then a graph edit that is linking or placing. str completes the
        // message; for example, changing mode gives "Please stop logging before changing mode".
        if (AppEnvironment.getInstance().isQualityControlMode() && this.controller.getMissionManager() != null && this.controller.getMissionManager().isActive()) {
            this.showLongMessage("Quality control is in progress.\nPlease stop quality control before " + str);
        } else if (this.controller.getRecorder().isRecording() && !AppEnvironment.getInstance().isLoggingModeAllowed()) {
            this.showToast("Please stop logging before " + str);
        } else if (this.controller.getBeaconManager().getConfigurator().isMissionRunning()) {
            this.showToast("Please stop current mission before " + str);
        } else {
            if (!AppEnvironment.getInstance().isGraphEditMode() || !FilterSettings.getInstance().linkingOrPlacing) {
                return true;
            }
            this.showToast("Please stop current graph modification before " + str);
        }
        return false;
    }

    @Override
    public void showInfo(final String s) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message removes the error banner. Otherwise the banner, built from the
                // warning layout with the error title, is added if needed. Unlike
                // showWarningBanner, its text is always updated.
                if (s.isEmpty()) {
                    MainView.this.bannerContainer.removeView(MainView.this.errorBanner);
                    return;
                }
                if (MainView.this.errorBanner == null) {
                    MainView.this.errorBanner = MainView.this.getLayoutInflater().inflate(LayoutRes.banner_warning, null);
                    MainView.this.errorBanner.setFocusable(false);
                    ((TextView) MainView.this.errorBanner.findViewById(IdRes.banner_title)).setText(MainView.this.getString(StringRes.error_title));
                    MainView.this.errorBanner.findViewById(IdRes.banner_close).setOnClickListener((view) -> this.onDismiss(view));
                }
                if (MainView.this.bannerContainer.indexOfChild(MainView.this.errorBanner) == -1) {
                    MainView.this.bannerContainer.addView(MainView.this.errorBanner, -1, -2);
                }
                ((TextView) MainView.this.errorBanner.findViewById(IdRes.banner_message)).setText(String.format(MainView.this.getString(StringRes.error_format), s));
            }

            private void onDismiss(final View view) {
                MainView.this.bannerContainer.removeView(MainView.this.errorBanner);
            }
        });
    }

    @Override
    public void refreshBeacons() {
        // During an active run only the quality progress fragment resets; otherwise the beacon
        // configuration fragment resets and the map refreshes.
        if (this.controller.getMissionManager() != null && this.controller.getMissionManager().isActive()) {
            this.qualityProgressFragment.reset();
        } else {
            this.melteRaFragment.reset();
            this.mapFragment.refresh();
        }
    }

    @Override
    public View getContentView() {
        // android.R.id.content is the root that holds the inflated activity layout.
        return this.findViewById(android.R.id.content);
    }

    @Override
    public void hideBottomLayouts() {
        // Hides the status panel and both bottom layouts (8 is GONE); setWifiState shows them
        // again.
        this.constraintPanel.setVisibility(8);
        this.bottomLayoutOne.setVisibility(8);
        this.bottomLayoutTwo.setVisibility(8);
    }

    @Override
    public boolean isMapVisible() {
        return this.mapVisible;
    }

    @Override
    public void showReplay() {
        // A single ReplayFragment is created with the controller and replayCallback, and later
        // calls show it again.
        if (this.replayFragment == null) {
            this.replayFragment = ReplayFragment.newInstance(this.controller, this.replayCallback);
        }
        this.replayFragment.show(this.getSupportFragmentManager(), "Replay");
    }

    @Override
    public void onMapReady() {
        // The map fragment signals that its view exists; this is the only place that calls
        // initControllers.
        this.initControllers();
    }

    @Override
    public void showScanHint() {
        // A one-off popup using the sync banner layout with the scan hint texts. Width -1 matches
        // the parent and height -2 wraps the content. It is not focusable or dismissed by outside
        // touches, so only its close button removes it.
        final PopupWindow popupWindow = new PopupWindow(this);
        final View inflate = this.getLayoutInflater().inflate(LayoutRes.banner_sync, null);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setContentView(inflate);
        popupWindow.setHeight(-2);
        popupWindow.setWidth(-1);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        ((TextView) inflate.findViewById(IdRes.banner_title)).setText(this.getString(StringRes.scan_hint_title));
        ((TextView) inflate.findViewById(IdRes.banner_message)).setText(this.getString(StringRes.scan_hint_message));
        ((AppCompatImageButton) inflate.findViewById(IdRes.banner_close)).setOnClickListener(closeButton -> dismissWindow(popupWindow, closeButton));
        final View viewById = this.findViewById(IdRes.toolbar);
        final Rect screenRect = this.getScreenRect(viewById);
        // Placed with no gravity, so x and y are screen offsets: x is half the toolbar width and y
        // is the toolbar's bottom. A toolbar from 0 to 1080 with bottom 200 gives x 540 and y 200.
        final int n = (screenRect.right - screenRect.left) / 2;
        final int n2 = screenRect.bottom;
        // Nothing is shown while finishing, though the popup is still built.
        if (!this.isFinishing()) {
            popupWindow.showAtLocation(viewById, 0, n, n2);
        }
    }

    @Override
    public void showModeSpinner() {
        // Makes the mode spinner visible; closeMenu hides it again.
        this.modeSpinner.setVisibility(0);
    }

    @Override
    public void showMissionIndex(final int n) {
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Opens the mission detail dialog for index n with the tag beacon_conf_info_dialog.
        BeaconDetailFragment.newInstance(n).show(fragmentManager, "beacon_conf_info_dialog");
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        // controlPanels is null until the map is ready and the panels are built; results arriving
        // before that are dropped and logged.
        if (this.controlPanels == null) {
            Log.alwaysError(this.getClass().getSimpleName(), "No control panels. Activity has been destroyed ?");
            return;
        }
        // Every presenter receives every result, whatever its request code, for example code 2
        // from startScanLabel.
        for (int i = 0; i < this.controlPanels.size(); ++i) {
            ((PresenterBase) this.controlPanels.get(i)).onActivityResult(n, n2, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. With no controller yet, it behaves as usual. During a
        // recording it finishes the log; otherwise the controller decides.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            this.drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (this.controller == null) {
            super.onBackPressed();
        } else if (this.controller.getRecorder() != null && this.controller.getRecorder().isRecording()) {
            this.controller.getRecorder().finishLog();
        } else {
            this.controller.onBackPressed();
        }
    }

    @Override
    public void onBeaconDfuProgress(final int n, final int n2, final int n3, final int n4) {
        // Firmware update progress always goes to the beacon configuration fragment, whatever the
        // mission state.
        this.melteRaFragment.onDfuProgress(n, n2, n3, n4);
    }

    @Override
    public void onBeaconRssiChanged(final int n, final int n2) {
        // Signal and version updates go to the quality progress fragment during an active run and
        // to the beacon configuration fragment otherwise.
        if (this.controller.getMissionManager() == null || !this.controller.getMissionManager().isActive()) {
            this.melteRaFragment.onRssiChanged(n, n2);
        } else {
            this.qualityProgressFragment.onRssiChanged(n, n2);
        }
    }

    @Override
    public void onBeaconVersion(final int n, final BluespotVersion bluespotVersion) {
        if (this.controller.getMissionManager() == null || !this.controller.getMissionManager().isActive()) {
            this.melteRaFragment.onVersion(n, bluespotVersion);
        } else {
            this.qualityProgressFragment.onVersion(n, bluespotVersion);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // A saved state bundle means the activity was recreated, and a missing current application
        // means there is nothing to show. Both cases return to site selection flagged
        // is_recreated. Without a server configuration the user is sent to authentication.
        if (bundle == null && NaoApplication.current != null) {
            if (SettingsHolder.getInstance().getServerConfig() == null) {
                this.startActivity(new Intent(this, AuthenticationView.class));
                this.finish();
            } else {
                // 1 is Window.FEATURE_NO_TITLE; window features must be requested before
                // setContentView.
                this.requestWindowFeature(1);
                this.setContentView(LayoutRes.activity_main);
                SettingsStore.getInstance().init(this);
                // The thread starts here so that onPostCreate can build backgroundHandler on its
                // looper.
                this.backgroundThread.start();
                this.progressHelper = new UIHelper(this.getActivity());
                // The ENVIRONMENT extra must name an AppSession.Environment2 constant; valueOf
                // throws for a missing or unknown name.
                this.environment = AppSession.Environment2.valueOf(this.getIntent().getStringExtra("ENVIRONMENT"));
                AppEnvironment.getInstance().initialize();
                this.modeSpinner = (AppCompatSpinner) this.findViewById(IdRes.mode_spinner);
                this.bottomPanel = (RelativeLayout) this.findViewById(IdRes.bottom_panel);
                // The fragments are built before initTabs, which hands them to the pager adapter.
                this.mapFragment = new MapFragment();
                this.routeFragment = new MacRangeFragment();
                this.calibrationFragment = new BeaconFilterFragment2();
                android.util.Log.d(this.getClass().getSimpleName(), "[Overlay] mapFragment >> " + (this.mapFragment != null));
                android.util.Log.d(this.getClass().getSimpleName(), "[Overlay] mapFragment >> view: " + (this.mapFragment != null ? (Object) this.mapFragment.getMapView() : "null"));
                this.initTabs();
                this.createDialogs();
                this.initBottomViews();
                // The controller and all panels are built when the map fragment's view exists
                // (onMapReady calls initControllers). Until then controller and controlPanels
                // stay null, which is why lifecycle methods check them.
                NaoServiceController.startNaoService(this);
                // Registered during onCreate, because the Activity Result API requires
                // registration before the activity is started.
                this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> recordResultTime(result));
            }
        } else {
            final Intent intent = new Intent(this, SiteSelectionView.class);
            intent.putExtra("is_recreated", true);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public View onCreateView(final String s, final Context context, final AttributeSet set) {
        return super.onCreateView(s, context, set);
    }

    @Override
    public void onDestroy() {
        // Replay is told that it stopped, the presenter list is emptied, the controller session is
        // finished and progress is hidden. The background thread then quits after its pending
        // messages.
        super.onDestroy();
        if (this.replayFragment != null) {
            this.replayFragment.onReplayStopped();
        }
        if (this.controlPanels != null) {
            this.controlPanels.clear();
        }
        if (this.controller != null) {
            this.controller.finishSession();
        }
        this.hideProgress();
        this.backgroundThread.quitSafely();
    }

    @Override
    public void onPause() {
        // Progress is hidden and the controller is told it is in the background. Any exception is
        // logged, and super.onPause still runs.
        try {
            if (this.progressHelper != null) {
                this.progressHelper.hideProgressBar();
            }
            if (this.controller != null) {
                this.controller.onEnterBackground();
            }
        } catch (Exception ex) {
            Log.restricted(this.getClass().getSimpleName(), ex.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // Handler on the background thread's looper, returned by getHandler for work off the UI
        // thread.
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        super.onRequestPermissionsResult(n, array, array2);
        // Permission answers, such as request code 4 from startScanLabel, go to every presenter;
        // answers that arrive before the presenters exist are dropped.
        if (this.controlPanels == null) {
            return;
        }
        for (int i = 0; i < this.controlPanels.size(); ++i) {
            ((PresenterBase) this.controlPanels.get(i)).onRequestPermissionsResult(n, array, array2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.controller != null) {
            // Skipped until onMapReady has built the controller.
            this.controller.onEnterForeground();
        }
    }

    /**
     * Routes the scan presenter's PlaybackListener calls to the scan toolbar. Most setters map
     * true to VISIBLE (0) and false to INVISIBLE (4), keeping the space; the nav button and search
     * field use GONE (8), which frees it.
     */
    private class ViewCallbacks implements PlaybackListener {

        @Override
        public void setDragging(final boolean b) {
            MainView.this.barcodeButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onTrackChanged(final String text, final int textColor) {
            // Sets the text and its colour, and clears any error shown on the field.
            MainView.this.searchField.setText(text);
            MainView.this.searchField.setTextColor(textColor);
            MainView.this.searchField.setError(null);
        }

        @Override
        public void setRepeating(final boolean b) {
            MainView.this.statusText.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setMuted(final boolean b) {
            MainView.this.syncButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setBuffering(final boolean b) {
            MainView.this.completeButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onQueueUpdated(final Collection collection) {
            // The presenter builds a fresh suggestions adapter from the new collection.
            MainView.this.searchField.setAdapter(MainView.this.scanPresenter.createAdapter(MainView.this, collection));
        }

        @Override
        public void onTitleChanged(final String error) {
            // Shows the text as the field's error; onTrackChanged and onProgressChanged clear it.
            MainView.this.searchField.setError(error);
        }

        @Override
        public void setPlaying(final boolean b) {
        }

        @Override
        public void onArtistChanged(final String s) {
            // Action id 66 is accepted by the editor action listener in initButtons, so pressing
            // the labelled key submits the entered label.
            MainView.this.searchField.setImeActionLabel(s, 66);
        }

        @Override
        public void setLooping(final boolean b) {
            MainView.this.searchIcon.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setVisible2(final boolean b) {
            MainView.this.navButton.setVisibility(b ? 0 : 8);
        }

        @Override
        public void setEnabled2(final boolean b) {
            MainView.this.finishButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setSelected2(final boolean b) {
            MainView.this.restartButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setFocused(final boolean b) {
            MainView.this.scanIcon.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onReset() {
            // Toggles the popup. An open popup is dismissed; otherwise the suggestions popup opens
            // below the nav button, shifted by the toolbar bottom minus the button bottom.
            if (!this.dismissPopup()) {
                final View inflate = ((LayoutInflater) MainView.this.getSystemService("layout_inflater")).inflate(LayoutRes.popup_suggestions, null);
                MainView.this.suggestionPopup = new PopupWindow(inflate, -2, -2);
                MainView.this.suggestionPopup.showAsDropDown(MainView.this.navButton, 0, MainView.this.findViewById(IdRes.toolbar).getBottom() - MainView.this.navButton.getBottom());
            }
        }

        @Override
        public void setExpanded(final boolean b) {
            // GONE rather than INVISIBLE, so the hidden field takes no space.
            MainView.this.searchField.setVisibility(b ? 0 : 8);
        }

        @Override
        public void setCollapsed(final boolean b) {
            MainView.this.retryButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setLocked(final boolean b) {
            MainView.this.clearIcon.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setHighlighted(final boolean b) {
            MainView.this.batteryButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void setDimmed(final boolean b) {
            MainView.this.doneButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onFinish() {
            MainView.this.searchField.clearFocus();
        }

        @Override
        public void onProgressChanged(final String hint, final int hintTextColor) {
            // Replaces the hint and its colour, and clears any error.
            MainView.this.searchField.setHint(hint);
            MainView.this.searchField.setHintTextColor(hintTextColor);
            MainView.this.searchField.setError(null);
        }

        @Override
        public void setAnimated(final boolean b) {
            // Alpha 255 is fully opaque, and 75 dims the background to about 29 percent. The
            // button is visible only in Beacon Emulation mode, whatever b is.
            if (b) {
                MainView.this.emulationButton.getBackground().setAlpha(255);
            } else {
                MainView.this.emulationButton.getBackground().setAlpha(75);
            }
            MainView.this.emulationButton.setVisibility(Objects.equals(MainView.this.getCurrentMode(), "Beacon Emulation") ? 0 : 4);
        }

        @Override
        public void setScrolling(final boolean b) {
            MainView.this.replaceButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onStart() {
            // Closes any open suggestions popup.
            this.dismissPopup();
        }

        @Override
        public void setShuffling(final boolean b) {
            MainView.this.labelButton.setVisibility(b ? 0 : 4);
        }

        @Override
        public void onSeekRange(final int n, final int n2) {
            // Posted to the main thread. Shows "n / n2" in dark grey (-12303292 is 0xFF444444,
            // Color.DKGRAY); for example, 3 and 10 give "3 / 10".
            Executors2.getInstance().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    MainView.this.statusText.setText(n + " / " + n2);
                    MainView.this.statusText.setTextColor(-12303292);
                }
            });
        }

        @Override
        public void onAlbumChanged(final String text) {
            MainView.this.searchField.setText(text);
        }

        private boolean dismissPopup() {
            // Returns whether a popup existed and clears the field, so onReset opens a new popup
            // only when none was open.
            final boolean b = MainView.this.suggestionPopup != null;
            if (b) {
                MainView.this.suggestionPopup.dismiss();
                MainView.this.suggestionPopup = null;
            }
            return b;
        }
    }
}
