/*
 * Connects the indoor editing buttons to the IndoorEditor and shows or hides them from flags in
 * the shared FilterSettings singleton. The editor receives this presenter at construction, before
 * attachScreen looks up the views, so the view fields are usable only after attach. Progress
 * display is delegated to the main view, which must be a MainView2.
 */
package app.beacon.ui;

import app.res.StringRes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.auth.MainController;
import app.meltera.IndoorEditor;

import com.telmeno.naologger.views.FilterSettings;

public class RecordControlsPresenter extends  PresenterBase {
    private ImageButton resetButton;
    private ImageButton saveButton;
    private ImageButton startButton;
    private TextView statusText;
    private ImageButton stopButton;
    private IndoorEditor controller;

    public RecordControlsPresenter(IndoorEditor calibrationController) {
        this.controller = calibrationController;
        // Hands this presenter to the editor at once, before any view exists.
        calibrationController.setMapView(this);
    }
    public void attachScreen(MainController.MainView2 view, Context context) {
        super.attach(view, context);
        startButton = view.getContentView().findViewById(StringRes.U0);
        saveButton = view.getContentView().findViewById(StringRes.Y0);
        stopButton = view.getContentView().findViewById(StringRes.X0);
        resetButton = view.getContentView().findViewById(StringRes.W0);
        statusText = view.getContentView().findViewById(StringRes.a2);
        startButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               controller.placeAtLocation();
            }
        });
        // A long press on the place button undoes the last save.
        startButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                controller.undo();
                return true;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.reloadAll();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.startLinking();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                controller.cancelEdit();
            }
        });

        // The editor follows the site's indoor editor layer, off when a site opens.
        controller.refresh();
        resetFlags();
    }

    @Override
    public void attach(Object view, Context context) {
        attachScreen((MainController.MainView2)view, context);
    }

    @Override
    public void refresh() {
        // Each button follows its own flag: place with selectEnabled, link with hasTarget, reload
        // with linkingOrPlacing, and cancel with hasActiveEdge.
        setViewVisible(startButton, FilterSettings.getInstance().selectEnabled);
        setViewVisible(stopButton, FilterSettings.getInstance().hasTarget);
        setViewVisible(saveButton, FilterSettings.getInstance().linkingOrPlacing);
        setViewVisible(resetButton, FilterSettings.getInstance().hasActiveEdge);
        setViewVisible(statusText, FilterSettings.getInstance().editEnabled);

    }
    /**
     * Hides the progress that showSaving puts up on the main view.
     */
    public void closeScreen() {
        ((MainController.MainView2) this.view).hideProgress();
    }
    public void dismissSaving() {
        ((MainController.MainView2) view).hideMap();
    }
    /**
     * Shows the main view's progress with a saving message; closeScreen hides it.
     */
    public void showSaving() {
        ((MainController.MainView2) view).showProgress("Saving", "please wait...", true, false);
    }
    public void resetFlags() {
        FilterSettings.getInstance().selectEnabled = false;
        FilterSettings.getInstance().linkingOrPlacing = false;
        FilterSettings.getInstance().hasTarget =false;
        FilterSettings.getInstance().hasActiveEdge =false;
        refresh();
    }
   public void setStatus(String status){
       // The text is set to gray on every status update.
       statusText.setText(status);
       statusText.setTextColor(Color.GRAY);
   }
}
