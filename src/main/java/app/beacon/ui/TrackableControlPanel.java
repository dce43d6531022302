/*
 * Binds a set of tracking controls on the main view to a TrackableController and keeps what they
 * show in step with the controller's state. The constructor registers the panel with the
 * controller, which then calls back through methods such as refreshQueue, refreshSelection and
 * onQueueCleared. bindViews, reached through attach, has to run before any of those, because it
 * stores the view and context and looks up every widget. resetAndRefresh picks which of five
 * action buttons to show for the selected trackable, and refresh applies those flags on the UI
 * thread along with the panels, status icon and counts. The search field selects a trackable by
 * name or by code depending on idMode, a scan result can select one too, and confirmation dialogs
 * turn the user's answer into controller calls.
 */
package app.beacon.ui;

import app.res.IdRes;
import app.res.StringRes;
import app.res.StyleRes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.auth.AppEnvironment;
import app.auth.MainController;

import app.meltera.TrackableController;

import app.concurrent.Executors2;

import app.selection.FilterableArrayAdapter;

import com.telmeno.helpers.Log;

public class TrackableControlPanel extends PresenterBase {

    //ref to controller
    private final TrackableController controller;

    /**
     * When true, refresh shows the search field and the mode switch; startDebugMode and
     * endDebugMode set it and then refresh at once, so the views follow immediately.
     */
    private boolean debugging = false;
    /**
     * Both hints are public and are compared by value in the focus listener, so changing one at
     * runtime keeps that comparison working as long as the hint was set from the field.
     */
    public String trackingIdHint = "tracking ID?";
    public String nameHint = "name?";
    /**
     * True means searches go through selectByName against the names adapter, and false means
     * selectByCode against the serials adapter. The mode switch flips this flag instead of reading
     * its checked state.
     */
    private boolean idMode = true;

    private AutoCompleteTextView searchField;

    /**
     * These flags are written only by resetFlags and resetAndRefresh, and read by refresh to show
     * or hide the matching buttons. They stay false until resetAndRefresh chooses buttons for a
     * selection.
     */
    private boolean infoFlag, recordFlag, clearFlag, startFlag, mapFlag;
    private ImageButton infoButton, recordButton, mapButton, clearButton, startButton;
    private ImageView statusIcon, trackIcon, secondaryIcon;
    private Switch modeSwitch;
    private LinearLayout changePanel, toolPanel;
    private TextView summaryText, countLabel;
    /**
     * This is recomputed from the controller's mode on every refreshAutoHide, so hideControls and
     * showControls only hold until the next refresh.
     */
    private boolean changePanelVisible;

    /**
     * Registering with the controller here lets it call back into the panel before any view
     * exists, so those callbacks depend on bindViews having already run.
     */
    public TrackableControlPanel(TrackableController trackableController) {
        this.controller = trackableController;
        trackableController.setDisplayPanel(this);
    }

    /**
     * The view object must be a MainController.MainView2, because the cast inside bindViews fails
     * for any other type.
     */
    @Override
    public void attach(Object vw, Context ctx) {
        bindViews((MainController.MainView2) vw, ctx);
    }

    /**
     * Posts to the activity's UI thread, so controller threads can call this directly. Outside
     * tracking mode every button flag is cleared first, which hides all five buttons. In tracking
     * mode the status icon is tinted with the syncing or idle colour, and that icon stays visible
     * in non-tracking mode while something is selected.
     */
    @Override
    public void refresh() {
        ((MainController.MainView2) view).getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!controller.isTrackingMode()) resetFlags();
                        else
                            statusIcon.setColorFilter((controller.isSyncing())
                                            ? ContextCompat.getColor(context, IdRes.syncing_color)
                                            : ContextCompat.getColor(context, IdRes.idle_color),
                                    PorterDuff.Mode.MULTIPLY);

                        setViewVisible(infoButton, infoFlag);
                        setViewVisible(recordButton, recordFlag);
                        setViewVisible(clearButton, clearFlag);
                        setViewVisible(startButton, startFlag);
                        setViewVisible(mapButton, mapFlag);
                        setViewVisible(searchField, debugging);
                        setViewVisible(modeSwitch, debugging);
                        setViewVisible(statusIcon,
                                controller.isTrackingMode() ||
                                        (controller.isNonTrackingMode() && controller.hasSelection()));

                        refreshAutoHide();
                        invalidateMap();
                    }
                });
    }

    public void resetFlags() {
        infoFlag = false;
        startFlag = false;
        recordFlag = false;
        clearFlag = false;
        mapFlag = false;
    }

    public void clearSearchFocus() {
        searchField.clearFocus();
    }

    /**
     * Runs on the main-thread executor. With no selected trackable, or with queued work pending,
     * the field is emptied and shows the hint for the current mode. Otherwise it shows the
     * selected trackable's MAC when idMode is true and its label when false.
     */
    public void updateSearchText() {
        Executors2.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (controller.getSelectedTrackable() == null || controller.hasQueued())
                    if (idMode) {
                        searchField.setText("");
                        searchField.setHint(nameHint);
                        searchField.setHintTextColor(Color.GRAY);
                    } else {
                        searchField.setText("");
                        searchField.setHint(trackingIdHint);
                        searchField.setHintTextColor(Color.GRAY);
                    }
                else {
                    String text = (idMode) ? controller.getSelectedTrackable().getMac() : controller
                            .getSelectedTrackable().getLabel();
                    searchField.setText(text);
                    searchField.setTextColor(Color.BLACK);
                }
            }
        });
    }

    /**
     * Takes the typed text or a picked suggestion and hands it to the controller's lookup for the
     * current mode. The result comes back later through the controller's callbacks.
     */
    public void searchTrackable(String query) {
        if (idMode) controller.selectByName(query);
        else controller.selectByCode(query);
    }

    /**
     * Acts only on request code 2, only when scanning is enabled in AppEnvironment, and only on
     * RESULT_OK. Other results are ignored without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2 && AppEnvironment.getInstance().isScanEnabled())
            if (resultCode == Activity.RESULT_OK) {
                String toastMessage = "";
                String resultStr = intent.getStringExtra("SCAN_RESULT");
                Log.restricted("TrackableControlPanel", "Scan successful >> " + resultStr);

                // keep only the part after the first ':' and before the first ','
                if (resultStr.contains(":"))
                    resultStr = resultStr.substring(resultStr.indexOf(":") + 1);
                // The comma cut works on what remains after the colon cut. For example "id:AB12,x"
                // becomes "AB12,x" and then "AB12", while a string with neither character passes
                // through whole.
                if (resultStr.contains(","))
                    resultStr = resultStr.substring(0, resultStr.indexOf(","));
                // An empty remainder, as from "id:" or ",x", selects nothing and logs the raw scan
                // text instead.
                if (!resultStr.isEmpty()) {
                    controller.selectByScan(resultStr);
                    toastMessage = "Scan successful";
                } else
                    toastMessage = "Scan unsuccessful : " + intent.getStringExtra("SCAN_RESULT");
                Log.restricted("TrackableControlPanel", toastMessage);
            }
    }

    /**
     * Drops the message when no view is attached rather than failing.
     */
    public void forwardSearch(String message) {
        if (getView() != null) ((MainController.MainView2) getView()).showToast(message);
    }

    public void openDrawer() {
        ((MainController.MainView2) view).dismissAll();
    }

    /**
     * Shared by the clear and stop dialogs so they appear only while a view and its activity
     * exist.
     */
    public void showDialogBuilder(AlertDialog.Builder builder) {
        if (isAttached()) ((MainController.MainView2) getView()).showDialogBuilder(builder);
    }

    public void invalidateMap() {
        ((MainController.MainView2) view).getMapViewInstance().invalidate();
    }

    // The overlay and the MQTT tracker name these updates in their own words.
    public void refreshMap() {
        invalidateMap();
    }

    public void refreshQueue() {
        updateSearchText();
    }

    public void refreshSelection() {
        resetAndRefresh();
    }

    public void onQueueCleared() {
        refresh();
    }

    public void showMessage(String message) {
        forwardSearch(message);
    }

    /**
     * Ends debugging and hides the search field and mode switch on the refresh that follows.
     */
    public void endDebugMode() {
        debugging = false;
        refresh();
    }

    public void startDebugMode() {
        // The flag is set before clearState and refresh so that the refresh already shows the
        // debug-only views.
        debugging = true;
        ((MainController.MainView2) view).clearState();
        refresh();
    }

    public void navigateBack() {
        ((MainController.MainView2) view).hideRecording();
    }

    public void openTrackablesFragment() {
        ((MainController.MainView2) view).showNotice("trackables_fragment");
    }

    /**
     * Confirming calls initializeLogging on the controller. Any change to the panel then arrives
     * through the controller's callbacks, not from this dialog.
     */
    public void showDebugDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) view).getActivity());

        builder.setMessage("Do you want to start debugging and show all available trackables?");
        builder.setPositiveButton(
                StyleRes.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.initializeLogging();
                    }
                });
        builder.setNegativeButton(
                StyleRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        if (isAttached()) ((MainController.MainView2) getView()).showDialog(builder.create(), 0, 68);
    }

    /**
     * Declining both dismisses the dialog and selects null, so a trackable that is not recorded
     * does not stay selected.
     */
    public void showRecordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) view).getActivity());

        builder.setMessage("This trackable is not currently recorded. Do you want to start recording and show it?");
        builder.setPositiveButton(
                StyleRes.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.startRecording();
                    }
                });
        builder.setNegativeButton(
                StyleRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        controller.selectTrackable(null);
                    }
                });

        if (isAttached()) ((MainController.MainView2) getView()).showDialog(builder.create(), 0, 68);
    }

    public void showClearDialog() {
        showClearDialog(null);
    }

    // onCleared runs after the list is cleared: the mode switch that asked for this confirmation.
    public void showClearDialog(final Runnable onCleared) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) view).getActivity());

        builder.setMessage("Do you want to clear the list of attached trackables");
        builder.setPositiveButton(
                StyleRes.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.clearSelection();
                        if (onCleared != null) onCleared.run();
                    }
                });
        builder.setNegativeButton(
                StyleRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        showDialogBuilder(builder);
    }

    /**
     * Confirming calls finalizeLogging; cancelling only dismisses.
     */
    public void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(((MainController.MainView2) view).getActivity());

        builder.setMessage("Do you want to stop debugging and hide all trackables");
        builder.setPositiveButton(
                StyleRes.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        controller.finalizeLogging();
                    }
                });
        builder.setNegativeButton(
                StyleRes.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        showDialogBuilder(builder);
    }

    /**
     * The two panels are shown in tracking mode, or in non-tracking mode while something is
     * selected, the same rule refresh uses for the status icon.
     */
    private void refreshAutoHide() {
        updateCounts();
        changePanelVisible = controller.isTrackingMode()
                || (controller.isNonTrackingMode() && controller.hasSelection());
        setViewVisible(changePanel, changePanelVisible);
        setViewVisible(toolPanel, changePanelVisible);
    }

    /**
     * The summary shows selected over logging ids and the label shows logging ids over all
     * trackables. With 2 selected, 5 logging and 12 in total they read "2 / 5" and "5 / 12".
     */
    private void updateCounts() {
        summaryText.setText(controller.getSelectedIds().size() + " / "
                + controller.getLoggingIds().size());
        countLabel.setText(controller.getLoggingIds().size() + " / "
                + controller.getTrackableCount());
    }

    public void hideControls() {
        changePanelVisible = false;

    }

    public void showControls() {
        changePanelVisible = true;
    }

    public void bindViews(MainController.MainView2 mainview, Context ctx) {
        // This has to come first, because every lookup below reads the view it stores and later
        // handlers use the stored context.
        super.attach(mainview, ctx);

        searchField = (AutoCompleteTextView) ((MainController.MainView2) view).getContentView()
                .findViewById(StringRes.search_field);
        infoButton = (ImageButton) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.info_button);
        recordButton = (ImageButton) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.record_button);
        clearButton = (ImageButton) ((MainController.MainView2) view).getContentView()
                .findViewById(StringRes.clear_button);
        modeSwitch = (Switch) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.mode_switch);
        startButton = (ImageButton) ((MainController.MainView2) view).getContentView()
                .findViewById(StringRes.start_button);
        mapButton = (ImageButton) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.map_button);
        statusIcon = (ImageView) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.status_icon);
        trackIcon = (ImageView) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.track_icon);
        summaryText = (TextView) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.summary_text);
        secondaryIcon = (ImageView) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.secondary_icon);
        countLabel = (TextView) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.count_label);
        changePanel = (LinearLayout) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.change_panel);
        toolPanel = (LinearLayout) ((MainController.MainView2) view).getContentView().findViewById(
                StringRes.tool_panel);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.beginLogging();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrackablesFragment();
            }
        });

        // After selectCurrent, resetAndRefresh recomputes the buttons. The trackable now counts as
        // selected, so the clear button replaces map and record.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.selectCurrent();
                resetAndRefresh();
            }
        });

        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press returns false, so Android also delivers the plain click on
                // release and selectCurrent follows selectLogged.
                controller.selectLogged();
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting and then recomputing brings back map and record, or start for an
                // invalid trackable.
                controller.deselectCurrent();
                resetAndRefresh();
            }
        });

        // Returning true consumes the long press, so the plain click does not run deselectCurrent
        // after the dialog is requested.
        clearButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // asks to confirm clearing the attached trackables
                showClearDialog();
                return true;
            }
        });

        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter, the text and the focus are updated in this order so the suggestions
                // and hint match the new mode before the field loses focus.
                idMode = !idMode;
                updateAdapter();
                updateSearchText();
                clearSearchFocus();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.stopLoggingCurrent();
            }
        });

        // This runs last, after every listener is set, so the field starts with no buttons shown,
        // the panels flagged hidden, and suggestions for the starting mode.
        setupSearchField();
        resetFlags();
        hideControls();
        updateAdapter();
        summaryText.setTextColor(Color.DKGRAY);
    }

    public void setupSearchField() {
        searchField.setImeActionLabel("Find", KeyEvent.KEYCODE_ENTER);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the text is cleared when the field is still showing a mode hint
                // or is empty, so the user types into a blank field. Losing focus hides the soft
                // keyboard.
                if (hasFocus) {
                    searchField.setCursorVisible(true);
                    if (searchField.getHint().toString().equals(trackingIdHint)
                            || searchField.getHint().toString().equals(nameHint)
                            || searchField.getText().toString().isEmpty()) searchField.setText("");
                } else {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchField.setCursorVisible(false);
                }
            }
        });

        searchField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long press does not consume the touch, and the debug
                // dialog is requested alongside the field's normal handling.
                showDebugDialog();
                return false;
            }
        });

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each suggestion row is taken as a TextView, and its text goes to the same lookup
                // as typed input.
                String text = (String) ((TextView) view).getText();
                searchTrackable(text);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // KEYCODE_ENTER is accepted as an action id because setupSearchField registered it
                // as the IME action for the "Find" label. A hardware Enter press counts on
                // key-down only. Returning true keeps the editor from handling the key again.
                if (actionId == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchTrackable(searchField.getText().toString());
                    return true;
                }
                return false;
            }

        });
    }

    /**
     * Needs both a view and its activity, since the dialogs are built from that activity.
     */
    public boolean isAttached() {
        return (getView() != null && ((MainController.MainView2) getView()).getActivity() != null);
    }

    public void updateAdapter() {
        // When the store has no items yet, the previous adapter stays in place. The next call
        // after the items arrive installs the new one.
        if (controller.getTrackableStore().getItems() == null) return;

        FilterableArrayAdapter adapter = null;
        // Names go with idMode true and serials with false, matching the lookup searchTrackable
        // uses for each mode.
        if (idMode) adapter = this.createAdapter(context, controller.getTrackableStore().getNames());
        else adapter = this.createAdapter(context, controller.getTrackableStore().getSerials());

        searchField.setAdapter(adapter);
    }

    /**
     * Button choice happens only when a trackable is selected and nothing is queued. If it is not
     * yet in the selected ids, map and record show when it is valid, and start shows when it is
     * not. If it is already selected, only clear shows. In every other case all five stay hidden,
     * and refresh clears them again outside tracking mode.
     */
    public void resetAndRefresh() {
        resetFlags();

        // choose the buttons to show for the selected trackable
        if (controller.getSelectedTrackable() != null && !controller.hasQueued()) {
            if (!controller.isSelected(controller.getSelectedTrackable().getId()))
                if (controller.getSelectedTrackable().isValid()) {
                    mapFlag = true;
                    recordFlag = true;
                } else startFlag = true;
            else clearFlag = true;
        }
        refresh();
    }

}
