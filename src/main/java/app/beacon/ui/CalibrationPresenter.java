/*
 * Drives the calibration controls: a record toggle that starts and finishes a log on the
 * MeasurementLogger, a button that logs a measurement, one that opens the log dialog, a countdown
 * label and a modal gap dialog. A toggle change reaches the logger only when suppressToggle is
 * raised, which the tap and long-press listeners do just before flipping the toggle themselves.
 * Visibility comes from flags in the shared FilterSettings singleton. attachScreen must run first,
 * since it looks up the views and builds the dialog.
 */
package app.beacon.ui;

import app.res.StringRes;
import app.res.StyleRes;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.auth.MainController;
import app.meltera.MeasurementLogger;

import com.telmeno.naologger.views.FilterSettings;

public class CalibrationPresenter extends PresenterBase {
    private ImageButton calibrateButton;
    private ImageButton cancelButton;
    private TextView countdown;
    private AlertDialog gapDialog;
    private ToggleButton recordToggle;
    ProgressBar gapProgress;
    private final MeasurementLogger controller;
    /**
     * Raised just before this class flips recordToggle itself; the change listener consumes it and
     * clears it.
     */
    private boolean suppressToggle = false;

    public CalibrationPresenter(MeasurementLogger calibrationController) {
        this.controller = calibrationController;
    }

    public void attachScreen(MainController.MainView2 view, Context context) {
        super.attach(view, context);
        recordToggle = view.getContentView().findViewById(StringRes.z1);
        cancelButton = view.getContentView().findViewById(StringRes.x1);
        countdown = view.getContentView().findViewById(StringRes.y1);
        calibrateButton = view.getContentView().findViewById(StringRes.A1);
        // The only gesture that flips a checked toggle, so a running log stops only here or
        // through triggerToggleLongPress.
        recordToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                suppressToggle = true;
                recordToggle.setChecked(!recordToggle.isChecked());
                return true;       // consume
            }
        });

        recordToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The tap's own toggle was unflagged and so was undone, leaving isChecked as it
                // was before the tap. From unchecked the tap is replayed as a flagged check that
                // starts logging; from checked it only shows a hint.
                if (!recordToggle.isChecked()) {
                    suppressToggle = true;
                    recordToggle.setChecked(true);
                    return;
                }
                if (getView() != null) {
                    ((MainController.MainView2)getView()).showToast("long press to stop");
                }
            }
        });

        recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
             @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 // Unflagged changes are set straight back; flagged ones start logging when
                 // checked and finish the log when unchecked.
                 if(suppressToggle) {
                     if(isChecked)
                         controller.startLogging();
                     else
                         controller.finishLog();
                     suppressToggle = false;
                     return;
                 }
                 else {
                     recordToggle.setChecked(!isChecked);
                     return;
                 }
            }
         });
         cancelButton.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
                 controller.logMeasurement();
             }
         });
        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getActivity());
        builder.setIcon(17301543);
        // Not cancelable, so it closes only through its positive button or cancelGapDialog.
        builder.setCancelable(false);
        builder.setTitle("BLE gap");
        builder.setMessage("BLE gap detected in Calibration mode.\nNo BLE measurements for more than 10 seconds.\nCurrent log will be stopped.");
        gapProgress = new ProgressBar(view.getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        gapProgress.setProgress(0);
        gapProgress.setMax(5);
        gapProgress.setIndeterminate(false);
        builder.setPositiveButton(context.getString(StyleRes.i), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 // Records the gap on the logger's last entry, then flips the toggle through the
                 // long-press path, which finishes the log when it was running.
                 controller.getLastEntry().addEvent("BLE_GAP");
                 triggerToggleLongPress();
                 dialog.dismiss();
            }
        });
        builder.setView(gapProgress);

        gapDialog = builder.create();
        calibrateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
             controller.showLogDialog();
            }
        });
        resetFlags();

    }

    @Override
    public void attach(Object view, Context context) {
        attachScreen((MainController.MainView2)view, context);
    }

    @Override
    public void refresh() {
        setViewVisible(recordToggle, FilterSettings.getInstance().recordToggleVisible);
        setViewVisible(cancelButton, FilterSettings.getInstance().cancelVisible);
        // The countdown shares cancelVisible with the cancel button, so they show and hide
        // together.
        setViewVisible(countdown, FilterSettings.getInstance().cancelVisible);
        setViewVisible(calibrateButton, FilterSettings.getInstance().calibrateVisible);

    }
    public void resetFlags() {
        // Hides the record toggle, the cancel button and the countdown; calibrateVisible is left
        // as it is.
        FilterSettings.getInstance().recordToggleVisible = false;
        FilterSettings.getInstance().cancelVisible = false;
        refresh();
    }
    public void cancelGapDialog() {
        gapDialog.cancel();
    }

    public boolean isGapDialogShowing() {
        return gapDialog.isShowing();
    }

    /**
     * Shows the dialog on the first call and enables its positive button only from 5 on. A
     * timeElapsed of 3 fills 3 of the bar's 5 steps with the button disabled, while 5 fills the
     * bar and enables the button.
     */
    public void updateGapProgress(long timeElapsed) {
        if (!gapDialog.isShowing()) {
            gapDialog.show();
        }
        gapProgress.setProgress((int) timeElapsed);
        boolean canClose = timeElapsed >= 5;
        gapDialog.getButton(-1).setEnabled(canClose);
    }

    public void triggerToggleLongPress() {
         recordToggle.performLongClick();
    }

    public void setCountdown(int count) {
        countdown.setText(Integer.toString(count));
    }
}
