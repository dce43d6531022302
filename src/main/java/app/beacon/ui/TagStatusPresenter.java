/*
 * Binds the status strip in the main view: a label, two count texts and two icons. bindViews,
 * reached through attach, must run before any other method because it fills all five fields and
 * forces both counts visible. The first count and the label follow the current site's BLE flag,
 * and the second count follows its WiFi flag. Each shows its number in gray, or red when zero, and
 * clears its text when its radio is off. setSensorsEnabled chooses which icon shows and resets
 * both counts, and hideAll and showAll switch the strip's visibility.
 */
package app.beacon.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.MainController;
import app.meltera.SiteHolder;
import app.res.StringRes;

public class TagStatusPresenter extends PresenterBase {

    private ImageView secondaryIcon;
    private TextView firstCount;
    private TextView secondCount;
    private TextView label;
    private ImageView primaryIcon;

    @Override
    public void attach(Object target, Context context) {
        bindViews((MainController.MainView2) target, context);
    }

    /**
     * Left empty; the views change only through the explicit setters below.
     */
    @Override
    public void refresh() {

    }

    public void clearLabel() {
        label.setText("");
    }

    public void onBound() {
    }

    /**
     * Each view's visibility is set only when it differs, and hiding uses INVISIBLE, so the views
     * keep their layout space.
     */
    public void hideAll() {

        if (secondaryIcon.getVisibility() != View.INVISIBLE)
            secondaryIcon.setVisibility(View.INVISIBLE);
        if (firstCount.getVisibility() != View.INVISIBLE)
            firstCount.setVisibility(View.INVISIBLE);
        if (secondCount.getVisibility() != View.INVISIBLE)
            secondCount.setVisibility(View.INVISIBLE);
        if (primaryIcon.getVisibility() != View.INVISIBLE)
            primaryIcon.setVisibility(View.INVISIBLE);
        if (label.getVisibility() != View.INVISIBLE)
            label.setVisibility(View.INVISIBLE);
    }

    public void bindViews(MainController.MainView2 target, Context context) {

        super.attach(target, context);

        label = ((MainController.MainView2) view).getContentView().findViewById(StringRes.labelText);
        firstCount = ((MainController.MainView2) view).getContentView().findViewById(StringRes.firstCountText);
        // Both counts are forced visible at bind time, whatever the layout declared.
        if (firstCount.getVisibility() != View.VISIBLE)
            firstCount.setVisibility(View.VISIBLE);
        secondCount = ((MainController.MainView2) view).getContentView().findViewById(StringRes.secondCountText);
        if (secondCount.getVisibility() != View.VISIBLE)
            secondCount.setVisibility(View.VISIBLE);
        primaryIcon = ((MainController.MainView2) view).getContentView().findViewById(StringRes.primaryIcon);
        secondaryIcon = ((MainController.MainView2) view).getContentView().findViewById(StringRes.secondaryIcon);

        onBound();
    }

    /**
     * Both flags true shows both icons. If the first is false, only the primary icon shows,
     * including when both are false. If only the second is false, only the secondary icon shows.
     * GONE also removes a hidden icon's layout space.
     */
    public void setSensorsEnabled(boolean hasCrowdOntoEnable, boolean hasQOntoEnable) {
        if (hasCrowdOntoEnable && hasQOntoEnable) {
            primaryIcon.setVisibility(View.VISIBLE);
            secondaryIcon.setVisibility(View.VISIBLE);
        } else {
            if (!hasCrowdOntoEnable) {
                primaryIcon.setVisibility(View.VISIBLE);
                secondaryIcon.setVisibility(View.GONE);
            } else {
                primaryIcon.setVisibility(View.GONE);
                secondaryIcon.setVisibility(View.VISIBLE);
            }
        }

        // Resetting to 0 means an enabled radio shows a red "0" until a real count arrives.
        updateSecondCount(0);
        updateFirstCount(0);
    }

    public void applyLabelState(boolean completed) {
        // The label is visible only for a completed state.
        super.setViewVisible(label, completed);
    }

    /**
     * With WiFi enabled, 0 shows "0" in red and 5 shows "5" in gray; with WiFi off the text is
     * cleared and the color is left unchanged.
     */
    public void updateSecondCount(int deviceCount) {
        if (SiteHolder.getInstance().getCurrentSite().isWifiEnabled()) {
            secondCount.setText("" + deviceCount);
            if (deviceCount == 0) {
                secondCount.setTextColor(Color.RED);
            } else {
                secondCount.setTextColor(Color.GRAY);
            }
        } else
            secondCount.setText("");
    }

    public void updateFirstCount(int deviceCount) {
        if (SiteHolder.getInstance().getCurrentSite().isBleEnabled()) {
            firstCount.setText("" + deviceCount);
            if (deviceCount == 0) {
                firstCount.setTextColor(Color.RED);
            } else {
                firstCount.setTextColor(Color.GRAY);
            }
        } else
            firstCount.setText("");
    }

    /**
     * Uses the BLE flag like the first count but wraps the number in parentheses, so 3 shows
     * "(3)".
     */
    public void updateLabelCount(int deviceCount) {
        if (SiteHolder.getInstance().getCurrentSite().isBleEnabled()) {
            label.setText("(" + deviceCount + ")");
            if (deviceCount == 0) {
                label.setTextColor(Color.RED);
            } else {
                label.setTextColor(Color.GRAY);
            }
        } else
            label.setText("");
    }

    public void resume() {
        showAll();
    }

    /**
     * Restores the secondary icon and both counts only; the primary icon and the label keep
     * whatever visibility they had.
     */
    public void showAll() {

        if (secondaryIcon.getVisibility() != View.VISIBLE)
            secondaryIcon.setVisibility(View.VISIBLE);
        if (firstCount.getVisibility() != View.VISIBLE)
            firstCount.setVisibility(View.VISIBLE);
        if (secondCount.getVisibility() != View.VISIBLE)
            secondCount.setVisibility(View.VISIBLE);
    }
}
