/*
 * Connects a BluespotController to the beacon panel. It turns controller state into public boolean
 * flags, and refresh pushes those flags onto a PlaybackListener through setters whose names differ
 * from the flags. The controller calls back into the presenter to show dialogs, progress text and
 * labels on the MainView2 given to attach, because the constructor registers the presenter with
 * it. Button handlers forward user actions to the controller and then usually rebuild the flags
 * through updateActions. attach must run before any method that reads the view, and showFailure
 * and the dialogs that chain into it expect a selected beacon.
 */
package app.beacon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.auth.AppEnvironment;
import app.auth.MainController;
import app.beacon.BeaconDevice;
import app.meltera.BluespotController;
import app.data.PlaybackListener;
import app.res.StringRes;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.FeatureFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluespotPanelPresenter extends PresenterBase {
    private BluespotController controller;
    /**
     * Context saved by bindView. Only the scan-issue dialog in onActivityResult builds on it; the
     * other dialogs take the view's activity instead.
     */
    private Context hostContext;
    private PlaybackListener beaconView;
    /**
     * Set only by updateActions and cleared by resetActions; refresh sends it to setPlaying.
     */
    private boolean needsRetry;
    /**
     * True between suspendScan and resumeScan. onReplaceClicked reads it to choose which of the
     * two to call, so each click flips the configurator's scan state.
     */
    private boolean scanPending = false;

    public BluespotPanelPresenter(BluespotController controller, PlaybackListener beaconView) {
        this.beaconView = beaconView;
        this.controller = controller;
        // The controller is bound to this presenter from construction, before attach supplies a
        // view, so controller callbacks that reach the view before attach have nothing to draw on.
        this.controller.setView(this);
    }

    @Override
    public void attach(Object view, Context context) {
        // The view must be a MainController.MainView2, or the cast throws ClassCastException.
        bindView((MainController.MainView2) view, context);
    }

    public void suspendScan() {
        scanPending = true;
        this.controller.getConfigurator().suspendScan();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        String log = null;
        // Scan results are handled only outside multi-device mode. In that mode a code-2 result
        // matches neither branch and is dropped.
        if (reqCode == 2 && !AppEnvironment.getInstance().isMultiDeviceMode()) {
            if (resCode == Activity.RESULT_OK) {
                String label = data.getStringExtra("SCAN_RESULT");
                Log.restricted("BluespotControlPanel", "Scan found : " + label);
                // A colon-separated result is normalised to its trailing 12 hex digits, for
                // example "X:01:23:45:67:89:AB" becomes "X0123456789AB" and then "0123456789AB".
                // If no 12-digit hex tail exists, the colon-free string is kept as is.
                if (label.contains(":")) {
                    label = label.replaceAll(":", "");
                    Pattern p = Pattern.compile("[0-9a-fA-F]{12}$");
                    Matcher m = p.matcher(label);
                    if (m.find()) {
                        label = m.group();
                    }
                }
                // A label without colons reaches the controller unchanged. Only an empty string
                // counts as a failed scan here.
                if (!label.isEmpty()) {
                    this.controller.onLabelEntered(label);
                    log = "Scan successful";
                } else {
                    log = "Scan unsuccessful : " + data.getStringExtra("SCAN_RESULT");
                }
            } else if (resCode == 0) {
                if (data == null || data.getStringExtra("SCAN_RESULT") == null) {
                    log = "Scan unsuccessful";
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.hostContext);
                    builder.setTitle("Scan issue");
                    builder.setMessage("Issue with Barcode Scanner. Please try typing beacon label manually.");
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    showAlert(builder);
                    Log.restricted("BluespotControlPanel", "Scan unsuccessful : " + data.getStringExtra("SCAN_RESULT"));
                    this.controller.onActionCanceled();
                    // Returns early so the shared log call below does not run a second time for
                    // this branch.
                    return;
                }
            } else {
                // Any other result code leaves without logging.
                return;
            }
            Log.restricted("BluespotControlPanel", log);
        } else if (reqCode == 1) {
            // -1 is Activity.RESULT_OK, so the controller receives true only for a completed photo
            // capture.
            this.controller.showPhotoSaved(resCode == -1);
        } 
    }

    /**
     * Asks to delete the beacon named by str. The text only shows in the message; deletion acts on
     * whatever beacon the controller has selected when the button is pressed.
     */
    public void showLabelInfo(String str) {
        AlertDialog.Builder adb = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        adb.setTitle("Beacon delete ?");
        adb.setMessage("Do you want to delete beacon " + str + " ?");
        adb.setPositiveButton(StringRes.POSITIVE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d2, int id) {
                // The selection is read at click time. If nothing is selected by then, the
                // positive button does nothing.
                if (BluespotPanelPresenter.this.controller.getSelectedBeacon() != null) {
                    BluespotPanelPresenter.this.controller.removeSelected();
                }
            }
        });
        adb.setNegativeButton(StringRes.NEGATIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                BluespotPanelPresenter.this.controller.onActionCanceled();
                // Cancels the action, then passes the current selection back to setSelectedBeacon.
                BluespotPanelPresenter.this.controller.setSelectedBeacon(BluespotPanelPresenter.this.controller.getSelectedBeacon());
            }
        });
        showAlert(adb);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. An empty results array leaves
        // both branches idle.
        if (reqCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                ((MainController.MainView2) this.view).hideSyncing();
            }
        } else if (reqCode == 5 && grantResults.length > 0 && grantResults[0] == 0) {
            // After the grant, request 5 goes straight on to a photo of the currently selected
            // beacon.
            this.controller.takePhoto(this.controller.getSelectedBeacon());
        }
    }

    public void showInfo(int cr) {
        ((MainController.MainView2) this.getView()).showBeaconInfo(cr);
    }

    public boolean canDelete;
    public boolean canScan;
    public boolean canSync;
    public boolean canSelect;
    public boolean showReplace;
    public boolean canReplace;
    public boolean showWarning;
    public boolean showRemove;
    public boolean canRename;
    public boolean showInstall;
    public boolean showBattery;
    public boolean canRetry;
    public boolean forceReload = false;
    public boolean showFault;
    public boolean canAdd;

    /**
     * Pushes each flag to one PlaybackListener setter: canAdd→setVisible2, canReplace→setEnabled2,
     * canDelete→setSelected2, canScan→setDragging, canSync→setBuffering, canRename→setCollapsed,
     * canRetry→setMuted, forceReload→setAnimated, canSelect→setHighlighted, showRemove→setLooping,
     * showReplace→setLocked, needsRetry→setPlaying, showFault→setDimmed. Flag changes have no
     * effect on screen until this runs.
     */
    public void refresh() {
        this.beaconView.setVisible2(this.canAdd);
        this.beaconView.setEnabled2(this.canReplace);
        this.beaconView.setSelected2(this.canDelete);
        this.beaconView.setDragging(this.canScan);
        this.beaconView.setBuffering(this.canSync);
        this.beaconView.setCollapsed(this.canRename);
        this.beaconView.setMuted(this.canRetry);
        this.beaconView.setAnimated(this.forceReload);
        this.beaconView.setHighlighted(this.canSelect);
        // && binds tighter than ||, so this is true when showInstall is set, or when multi-device
        // mode has a batch that is both validated and active.
        this.beaconView.setExpanded(this.showInstall || AppEnvironment.getInstance().isMultiDeviceMode() && this.controller.getHost().getDeviceBatch().isValidated() && this.controller.getHost().getDeviceBatch().isActive());
        this.beaconView.setLooping(this.showRemove);
        this.beaconView.setLocked(this.showReplace);
        // True when showBattery is set, for the expert role, or in multi-device mode when the
        // batch is validated or inactive; the last part is grouped by the inner parentheses.
        this.beaconView.setShuffling(this.showBattery || AppEnvironment.getInstance().isExpertRole() || AppEnvironment.getInstance().isMultiDeviceMode() && (this.controller.getHost().getDeviceBatch().isValidated() || !this.controller.getHost().getDeviceBatch().isActive()));
        // Follows the controller's live scanning state rather than a stored flag.
        this.beaconView.setScrolling(this.controller.isScanning());
        this.beaconView.setPlaying(this.needsRetry);
        this.beaconView.setDimmed(this.showFault);
    }

    /**
     * battery is unboxed while building the message, so a null value throws NullPointerException.
     * The dialog cannot be dismissed by back or outside taps; its only button chains into
     * showFailure with the same label.
     */
    public void showReplaceRequest(String label, Boolean battery) {
        final String finalLabel = label;
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        builder.setTitle("Bluespot status");
        builder.setMessage("Issue after installation of beacon " + label + "\n\nThe status of the bluespot is wrong.\nReason: " + (battery ? "Faulty battery." : "Unknown. Please contact support if necessary."));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BluespotPanelPresenter.this.showFailure(finalLabel);
            }
        });
        // Shown with builder.show() rather than showAlert, so isViewReady is not consulted.
        builder.show();
    }

    public void showAction(String s) {
        ((MainController.MainView2) this.getView()).showPdbMessage(s);
    }

    /**
     * Builds the error dialog for a failed device action. The message and button set depend on the
     * selected beacon's action name, so a selected beacon is required here and at every click.
     */
    public void showFailure(String label) {
        String message = "";

        // Every action except "Replace battery" names the action and label in the message;
        // "Replace battery" gets a fixed power-on hint.
        if (!"Replace battery".equals(this.controller.getSelectedBeacon().getActionName())) {
            message = this.controller.getSelectedBeacon().getActionName() + " " + label + " failed. Ensure the device is properly powered before retrying.\nIf you have already retried, the device might need maintenance. Please contact the support team.";
        } else {
            message = "Try to power on the device and hit retry.\nIf you have already retried, the device might need maintenance. Please contact the support team.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        builder.setTitle(StringRes.ERROR_TITLE);
        builder.setCancelable(false);
        builder.setPositiveButton(StringRes.RETRY, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // A beacon that is neither running nor queued is re-checked first. With an
                // encryption key the encryption task restarts. For "Synchronize Adv ID" the
                // configuration restarts. Otherwise startBeaconCheck runs. Each path returns, so
                // the switch below runs only while the beacon is in progress or queued.
                if (!BluespotPanelPresenter.this.controller.getSelectedBeacon().isInProgress() && !BluespotPanelPresenter.this.controller.getSelectedBeacon().isQueued()) {
                    boolean handled = false;
                    if (BluespotPanelPresenter.this.controller.getHost().getSite().getSecurity().getEncryptionKey() != null) {
                        handled = true;
                        BluespotPanelPresenter.this.controller.startEncryptionTask(true);
                    } else if (BluespotPanelPresenter.this.controller.getSelectedBeacon().getActionName().equals("Synchronize Adv ID")) {
                        handled = true;
                        BluespotPanelPresenter.this.controller.startConfiguration(false);
                    }
                    if (!handled) {
                        BluespotPanelPresenter.this.controller.startBeaconCheck();
                        return;
                    } else {
                        return;
                    }
                }
                // The action itself is retried: "Reset" restarts the install task with flags
                // (false, true), "Replace battery" goes through onInstallClick, and any other
                // action goes through installSelected(false).
                switch (BluespotPanelPresenter.this.controller.getSelectedBeacon().getActionName()) {
                    case "Reset":
                        BluespotPanelPresenter.this.controller.startInstallTask(false, true);
                        break;
                    case "Replace battery":
                        BluespotPanelPresenter.this.controller.onInstallClick();
                        break;
                    default:
                        BluespotPanelPresenter.this.controller.installSelected(false);
                }
            }
        });

        // The skip option appears only when the feature flag allows it and the action is not
        // "Synchronize Adv ID". It appends its own sentence to message, which is why setMessage
        // comes last.
        if (FeatureFlags.getInstance().allowSkipCheck && !this.controller.getSelectedBeacon().getActionName().equals("Synchronize Adv ID")) {
            message += "\nOtherwise, you continue without checking the beacon. ";
            builder.setNeutralButton(StringRes.PROCEED, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    BluespotPanelPresenter.this.controller.installUnknownBeacon(BluespotPanelPresenter.this.controller.getSelectedBeacon().getLabel());
                }
            });
        }
        builder.setNegativeButton(StringRes.NEGATIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                BluespotPanelPresenter.this.controller.onActionCanceled();
                BluespotPanelPresenter.this.dismissPanel();
            }
        });
        // The message must be set after the optional sentence is added; setting it earlier would
        // show the text without it.
        builder.setMessage(message);
        showAlert(builder);
    }

    public void showProgress(String label, String tail) {
        ((MainController.MainView2) this.getView()).showMessage(label, tail + "please wait...", false, false);
    }

    /**
     * resetActions clears and refreshes everything first. Delete and select are then the only
     * actions re-enabled, and the second refresh shows them.
     */
    public void resetSelection() {
        resetActions();
        this.refreshPanel();
        this.canDelete = true;
        this.canSelect = true;
        this.refresh();
    }

    /**
     * When the view or its activity is missing, the builder is dropped without showing anything.
     */
    public void showAlert(AlertDialog.Builder builder) {
        if (this.isViewReady()) {
            ((MainController.MainView2) this.getView()).showDialogBuilder(builder);
        }
    }

    public void showLabel(String text, int cr) {
        this.beaconView.onTrackChanged(text, cr);
    }

    public void showEmptyState() {
        ((MainController.MainView2) this.view).showEmpty();
    }

    public void resetLabel() {
        this.beaconView.onStart();
    }

    public void setHint(String text, int cr) {
        this.beaconView.onProgressChanged(text, cr);
    }

    /**
     * Only action flags are cleared here. The menu flags (showInstall, showRemove, showReplace,
     * showBattery) and forceReload keep their values; hideDetails clears the menu flags.
     */
    public void resetActions() {
        this.canAdd = false;
        this.canReplace = false;
        this.canDelete = false;
        this.canScan = false;
        this.canSync = false;
        this.canSelect = false;
        this.showWarning = false;
        this.canRename = false;
        this.canRetry = false;
        this.needsRetry = false;
        this.showFault = false;
        this.refresh();
    }

    /**
     * Offers to replace the selected beacon with label. Yes installs the label. No puts the
     * selected beacon's own label back into the label text. Both buttons do nothing when the
     * selection has been cleared.
     */
    public void proposeLabel(String label) {
        final String finalLabel = label;
        AlertDialog.Builder adb = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        adb.setTitle("Beacon replacement?");
        adb.setMessage("Do you want to replace selected Beacon with beacon " + finalLabel + " ?");
        adb.setPositiveButton(StringRes.POSITIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (BluespotPanelPresenter.this.controller.getSelectedBeacon() != null) {
                    BluespotPanelPresenter.this.controller.installLabel(finalLabel);
                }
            }
        });
        adb.setNegativeButton(StringRes.NEGATIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (BluespotPanelPresenter.this.controller.getSelectedBeacon() != null) {
                    BluespotPanelPresenter.this.setLabelText(BluespotPanelPresenter.this.controller.getSelectedBeacon().getLabel());
                }
            }
        });
        this.showAlert(adb);
    }

    public void hideLoading() {
        this.beaconView.setFocused(false);
        this.beaconView.setRepeating(false);
    }

    public void resumeScan() {
        this.scanPending = false;
        this.controller.getConfigurator().resumeScan();
    }

    public void showPowerPrompt() {
        ((MainController.MainView2) this.view).showPowerPrompt();
    }

    public void showRemovalInfo() {
        ((MainController.MainView2) this.getView()).showDeviceList();
    }

    public void hideDetails() {
        this.showInstall = false;
        this.showRemove = false;
        this.showReplace = false;
        this.showBattery = false;
        this.refresh();
    }

    public void showReplacedLabel(String label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        builder.setTitle("Beacon already replaced");
        builder.setMessage("After being replaced, beacon " + label + " was blacklisted for this site. Please use another beacon.");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The OK handler is empty; AlertDialog closes the dialog on a button press by itself.
        builder.show();
    }

    public void showLoading() {
        this.beaconView.setFocused(true);
        this.beaconView.setRepeating(true);
    }

    public void showRemovalConfirmation() {
        AlertDialog.Builder adb = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        adb.setTitle("Beacons delete ?");
        // The count comes from getInstalledCount, so the text reports installed beacons rather
        // than a count passed in.
        adb.setMessage("Do you want to delete " + this.controller.getInstalledCount() + " selected beacons ?");
        adb.setPositiveButton(StringRes.POSITIVE, (d2, id) -> confirmResetAndReload(d2, id));
        adb.setNegativeButton(StringRes.NEGATIVE, (dialog, id) -> dismissDialog(dialog, id));
        showAlert(adb);
    }

    private void confirmResetAndReload(DialogInterface d2, int id) {
        // Removes every installed beacon first, then leaves removal mode through cancelRemoval.
        this.controller.removeAllInstalled();
        this.controller.cancelRemoval();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public void removeListenerFragment() {
        ((MainController.MainView2) this.view).removeFragment("bluespot_listener_fragment");
    }

    public void startProgress(String label) {
        ((MainController.MainView2) this.getView()).showMessage(label, "Power on the device and wait for synchronization", false, false);
    }

    /**
     * Switches the panel menu to its add layout. While scanning, showBattery keeps its previous
     * value instead of being cleared.
     */
    public void showSetupMode() {
        this.showInstall = true;
        this.showRemove = true;
        this.showReplace = false;
        if (!this.controller.isScanning()) {
            this.showBattery = true;
        }
        this.refresh();
    }

    /**
     * Shows a dialog that cannot be cancelled. It offers BEACON, DONGLE and LISTENER, and writes
     * the chosen type to the controller's device role.
     */
    public void selectDeviceType() {
        Context context = ((MainController.MainView2) this.getView()).getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("Select devices type");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, for example 32 px at density 2.0. The message gets half of
        // that (16 px) as bottom padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText("Please choose the type of devices you are installing");
        message.setTextSize(16);
        message.setPadding(0, 0, 0, padding / 2);
        layout.addView(message);

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        // Add radio buttons
        RadioButton radio1 = new RadioButton(context);
        radio1.setText(BeaconDevice.BeaconType.BEACON.toString());
        radioGroup.addView(radio1);
        // Each button is pre-checked only when it matches the current role. An UNKNOWN role leaves
        // all three unchecked.
        radio1.setChecked(this.controller.deviceRole == BeaconDevice.BeaconType.BEACON);

        RadioButton radio2 = new RadioButton(context);
        radio2.setText(BeaconDevice.BeaconType.DONGLE.toString());
        radioGroup.addView(radio2);
        radio2.setChecked(this.controller.deviceRole == BeaconDevice.BeaconType.DONGLE);

        RadioButton radio3 = new RadioButton(context);
        radio3.setText(BeaconDevice.BeaconType.LISTENER.toString());
        radioGroup.addView(radio3);
        radio3.setChecked(this.controller.deviceRole == BeaconDevice.BeaconType.LISTENER);

        layout.addView(radioGroup);
        b.setView(layout);
        // A null listener keeps the button visible. Its real handler is attached after show, so
        // the dialog does not close by itself on press.
        b.setPositiveButton("OK", null);
        AlertDialog dialog = b.create();
        dialog.setCancelable(false);

        // AlertDialog buttons exist only once the dialog is shown, so getButton has to be called
        // from the show listener.
        dialog.setOnShowListener((di) -> {
            setupTypeDialog(dialog, radioGroup, di);
        });

        dialog.show();
    }

    private void setupTypeDialog(AlertDialog dialog, RadioGroup radioGroup, DialogInterface di) {
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // With an UNKNOWN role the OK button starts disabled and stays so until a type is picked.
        positiveButton.setEnabled(this.controller.deviceRole != BeaconDevice.BeaconType.UNKNOWN);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> enableButton(positiveButton, group, checkedId));

        // Replacing the button's click listener bypasses the automatic dismiss, so only
        // confirmSelectedType closes the dialog.
        positiveButton.setOnClickListener((view) -> {
            confirmSelectedType(radioGroup, dialog, view);
        });
    }

    /**
     * Enables OK on any checked change and never disables it again.
     */
    private static void enableButton(Button positiveButton, RadioGroup group, int checkedId) {
        positiveButton.setEnabled(true);
    }

    private void confirmSelectedType(RadioGroup radioGroup, AlertDialog dialog, View view) {
        RadioButton selectedRadioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        String selectedType = selectedRadioButton.getText().toString();
        // Store the selected type in the controller
        this.controller.setDeviceRole(BeaconDevice.BeaconType.valueOf(selectedType));
        dialog.dismiss();
    }

    public void closeEditor() {
        ((MainController.MainView2) this.getView()).closeCurrentScreen();
    }

    public void startSync() {
        // startSync itself leaves showReplace true and showRemove false, so calling it again while
        // in that state does nothing.
        if (this.showReplace && !this.showRemove) {
            return;
        }
        // Fills the list with the controller's replaceable beacons before the menu flags switch to
        // the replace layout.
        Collection offline = this.controller.getBeaconList().getReplaceableBeacons();
        this.beaconView.onQueueUpdated(offline);
        this.showInstall = true;
        this.showRemove = false;
        this.showReplace = true;
        this.showBattery = true;
        this.beaconView.onArtistChanged("Set");
        this.refresh();
    }

    public void showPrompt() {
        ((MainController.MainView2) this.getView()).showPrompt();
    }

    public void startAdd() {
        // Runs unless the menu is already in startAdd's own layout (showRemove true, showReplace
        // false), so a repeated call does nothing.
        if (this.showReplace || !this.showRemove) {
            Collection offline;
            if (AppEnvironment.getInstance().isMultiDeviceMode()) {
                this.setHint("Add a device", -7829368);
                Collection offline2 = this.controller.getHost().getDeviceBatch().getDevices();
                this.beaconView.onQueueUpdated(offline2);
            } else {
                Collection offline3 = this.controller.getBeaconList().getPendingBeacons();
                // Pending beacons are listed only when there are some and the controller is busy;
                // otherwise the full beacon list is shown.
                if (!offline3.isEmpty() && this.controller.isBusy()) {
                    this.beaconView.onQueueUpdated(offline3);
                } else {
                    offline3 = this.controller.getBeaconList().getAllBeacons();
                    this.beaconView.onQueueUpdated(offline3);
                }
            }
            this.showInstall = true;
            this.showRemove = true;
            this.showReplace = false;
            // As in showSetupMode, scanning leaves showBattery unchanged.
            if (!this.controller.isScanning()) {
                this.showBattery = true;
            }
            this.refresh();
        }
    }

    public void clearInput() {
        this.beaconView.onFinish();
    }

    public void onReplaceClicked() {
        // scanPending decides the direction. For example, after one click has suspended scanning,
        // the next click resumes it.
        if (this.scanPending) {
            this.resumeScan();
        } else {
            this.suspendScan();
        }
    }

    // The trackable layer's names, on every frame: work out the actions, then redraw the screen.
    public void update() {
        this.updateActions();
    }

    public void redraw() {
        this.refreshPanel();
    }

    public void refreshPanel() {
        ((MainController.MainView2) this.view).refreshDisplay();
    }

    public void setBeaconName(String name) {
        if (this.isViewReady()) {
            ((MainController.MainView2) this.getView()).setBeaconName(name);
        }
    }

    public void showMessage(String message) {
        ((MainController.MainView2) this.getView()).showToast(message);
    }

    public void dismissPanel() {
        ((MainController.MainView2) ((PresenterBase) this).getView()).hidePanel();
    }

    /**
     * super.attach has to run first so the stored view and context are set. The three resets then
     * clear the action flags, the menu flags and the loading state, and each reset refreshes the
     * listener.
     */
    public void bindView(MainController.MainView2 view, Context context) {
        super.attach(view, context);
        this.hostContext = context;
        this.resetActions();
        this.hideDetails();
        this.hideLoading();
    }

    public void onNavigateClicked() {
        this.advanceState();
    }

    public void updateUi() {
        this.updateActions();
    }

    public void showBeaconDetails() {
        this.showInfo(this.controller.getSelectedBeacon().getDeviceId());
    }

    /**
     * Rebuilds every action flag from controller state and refreshes once at the end. Example: not
     * scanning, not in remove mode, busy, with no trackables and an unlocked selected beacon. This
     * gives canAdd, canRetry and canScan, which refresh sends as setVisible2(true), setMuted(true)
     * and setDragging(true).
     */
    public void updateActions() {
        this.resetActions();
        // While scanning, only showWarning is set; every action flag stays false from
        // resetActions.
        if (this.controller.isScanning()) {
            this.showWarning = true;
        } else {
            this.canReplace = false;
            this.canRename = false;
            this.canScan = false;
            this.canSync = false;
            this.canRetry = false;
            this.showWarning = false;
            this.canAdd = true;
            if (this.controller.isRemoveMode()) {
                this.canAdd = false;
            }
            // When idle, retry is flagged for unsynced beacons outside remove mode, and retry is
            // offered whenever a beacon is selected.
            if (!this.controller.isBusy()) {
                if (this.controller.getBeaconList().hasUnsyncedBeacons() && !this.controller.isRemoveMode()) {
                    this.needsRetry = true;
                }
                if (this.controller.getSelectedBeacon() != null) {
                    this.canRetry = true;
                }
            } else if (!this.controller.hasTrackables()) {
                BeaconDevice device = this.controller.getSelectedBeacon();
                if (device == null) {
                    this.canReplace = true;
                } else if (!device.isLocked()) {
                    this.canRetry = true;
                    this.canScan = true;
                    this.needsRetry = false;
                }
            }
            // Trackables give fault and retry only to the support, admin and expert roles; other
            // roles get neither from this step.
            if (this.controller.hasTrackables() && (AppEnvironment.getInstance().isSupportRole() || AppEnvironment.getInstance().isAdminRole() || AppEnvironment.getInstance().isExpertRole())) {
                this.showFault = true;
                this.canRetry = true;
            }
        }
        this.refresh();
    }


    /**
     * True only when a view is attached and that view still returns an activity.
     */
    public boolean isViewReady() {
        return this.getView() != null && ((MainController.MainView2) this.getView()).getActivity() != null;
    }

    /**
     * Starts no scan itself. It only force-unlocks the selection when its action is "Replace",
     * compared without regard to case.
     */
    public void startBarcodeScan() {
        if (this.controller.getSelectedBeacon() != null) {
            if (this.controller.getSelectedBeacon().getActionName() != null && this.controller.getSelectedBeacon().getActionName().equalsIgnoreCase("Replace")) {
                this.controller.forceUnlock(false);
            }
        }
    }

    public void onFinishClicked() {
        this.controller.createNewBeacon();
        this.resetSelection();
    }

    /**
     * Clears the view to its empty state before toggling selection, then recomputes the flags from
     * the new controller state.
     */
    public void onRestartClicked() {
        this.showEmptyState();
        this.controller.toggleSelection();
        this.updateActions();
    }

    public void onDoneClicked() {
        this.controller.cancelRemoval();
    }

    public void toggleEmulation() {
        this.controller.startEmulation();
    }

    public void onLabelClicked() {
        this.controller.onDeviceAction();
    }

    public void onCompleteClicked() {
        this.controller.showBeaconInfo();
        this.resetSelection();
    }

    public void onSyncClicked() {
        this.controller.showSelectedInfo();
    }

    public void onBatteryClicked() {
        this.showEmptyState();
        this.controller.resumeSelection();
        this.updateActions();
    }

    public void cancelLoading() {
        this.beaconView.onReset();
    }

    public void onLabelEntered(String label) {
        // In multi-device mode the label becomes the batch's only label and the text field is
        // cleared. The controller's onLabelEntered is not called on this path.
        if (AppEnvironment.getInstance().isMultiDeviceMode()) {
            this.controller.getHost().getDeviceBatch().setLabels(new ArrayList<String>(Arrays.asList(label)));
            this.setLabelText("");
            return;
        }
        if (this.controller.getSelectedBeacon() != null) {
            // Same unlock rule as startBarcodeScan before the label reaches the controller.
            if (this.controller.getSelectedBeacon().getActionName() != null && this.controller.getSelectedBeacon().getActionName().equalsIgnoreCase("Replace")) {
                this.controller.forceUnlock(false);
            }
        }
        this.controller.onLabelEntered(label);
    }

    public void onRetryClicked() {
        if (this.controller.getSelectedBeacon() != null) {
            this.controller.clearReplaceSelection();
            this.resetSelection();
        }
    }

    public void setLabelText(String text) {
        this.beaconView.onAlbumChanged(text);
    }

    /**
     * A busy controller whose selected beacon is not yet configured gets the replace list through
     * startSync. Every other case goes to startAdd.
     */
    public void advanceState() {
        BeaconDevice bd = this.controller.getSelectedBeacon();
        if (this.controller.isBusy() && bd != null) {
            if (!bd.isConfigured()) {
                this.startSync();
                return;
            }
        }

        this.startAdd();
    }

    public void setLabelError(String text) {
        this.beaconView.onTitleChanged(text);
        // Overrides setShuffling until the next refresh, which sets it again from showBattery,
        // role and batch state.
        this.beaconView.setShuffling(false);
    }

    public void setProgress(int cr, int max) {
        this.beaconView.onSeekRange(cr, max);
    }

    public void setProgressMessage(String title) {
        // Unlike showAlert, this does not check isViewReady, so a view must be attached.
        MainController.MainView2 view = (MainController.MainView2) this.getView();
        view.setTitleText(title);
    }

    /**
     * Same flow as showReplaceRequest: a dialog that cannot be cancelled, reporting the battery
     * count seen against the site's expected count, whose OK button chains into showFailure for
     * label.
     */
    public void showSiteMismatch(String label, int count, int expected) {
        final String finalLabel = label;
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) this.getView()).getActivity());
        builder.setTitle("Battery number mismatch");
        builder.setMessage("Issue after insertion of battery for beacon " + label + "\n\nThe number of batteries seen by the beacon: " + count + ", is different from the configuration of the your site: " + expected);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BluespotPanelPresenter.this.showFailure(finalLabel);
            }
        });
        builder.show();
    }

}
