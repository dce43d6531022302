/*
 * Shows one-button message dialogs on an activity and hides the soft keyboard. showMessage and
 * showDialog both end in showDialogWithListener, which shows nothing once the activity is
 * finishing.
 */
package app.json;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Message dialogs with one OK button, and hiding the soft keyboard.
 */
public class DialogHelper {

    public static void showDialogWithListener(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        // Nothing is shown on a finishing activity, so the OK listener never runs in that case.
        if (activity.isFinishing()) {
            return;
        }
        // The dialog can't be cancelled, so only OK closes it; onOk runs then, and showDialog
        // passes null for it.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showDialog(Activity activity, String message) {
        showDialogWithListener(activity, message, null);
    }

    public static void showMessage(Activity activity, String message) {
        showDialog(activity, message);
    }

    public static void hideKeyboard(Context context, Activity activity) {
        // The keyboard is hidden through the window token of the focused view, so nothing happens
        // when no view holds focus.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
