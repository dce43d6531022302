/*
 * Wraps one ProgressDialog that belongs to the activity: every method posts its work through
 * runOnUiThread, so callers on any thread may use it. The progressDialog field is the only state
 * they share. showProgressBar replaces any dialog already present. updateProgressBar and
 * updateProgressMessage change the current dialog. hideProgressBar dismisses it and forgets it, so
 * updates made afterwards do nothing until the next show.
 */
package com.telmeno.helpers.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A progress dialog on the given activity, shown, updated and hidden on its UI thread.
 */
public class UIHelper {
    private final Activity activity;
    /**
     * Read and written only inside the runnables posted to the UI thread, so the methods never
     * race on it.
     */
    private ProgressDialog progressDialog;

    public UIHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param horizontal a bar that updateProgressBar fills (0-100) instead of a spinner
     */
    public void showProgressBar(final String title, final String message, final boolean horizontal,
                                final DialogInterface.OnCancelListener onCancel, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismiss the old dialog before replacing the reference, otherwise it would stay
                // on screen with nothing left to hide it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
                // A spinner has no percentage, so it runs indeterminate; the horizontal bar shows
                // the value set by updateProgressBar.
                progressDialog.setIndeterminate(!horizontal);
                // With a max of 100 the progress value is a percentage, e.g. updateProgressBar(40)
                // fills 40 of 100.
                progressDialog.setMax(100);
                progressDialog.setCancelable(cancelable);
                progressDialog.setOnCancelListener(onCancel);
                // The dialog is built but not shown once the activity is finishing, since showing
                // it on a closing window can fail; a later hide still dismisses it.
                if (!activity.isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void updateProgressBar(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call made before any show, or after a hide, finds null and is dropped.
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    public void updateProgressMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    public void hideProgressBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Clearing the reference makes later updates no-ops and lets the next show
                    // start fresh.
                    progressDialog = null;
                }
            }
        });
    }
}
