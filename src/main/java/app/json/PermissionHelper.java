/*
 * Asks for one runtime permission. requestPermission returns true at once when the permission is
 * granted. Otherwise it starts the request, showing an explanation dialog first when the system
 * says a rationale is due, and returns false. The caller then learns the outcome from the
 * activity's permission result, under requestCode. checkAndRequest makes the same call.
 */
package app.json;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: true when the permission is granted; otherwise it is asked for, after the
 * explanation when the system says one is due, and the caller hears of the grant through the
 * activity's permission result.
 */
public class PermissionHelper {

    public static boolean requestPermission(final Activity activity, final String permission, final int requestCode,
                                            String explanation, DialogInterface.OnClickListener onDecline) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // With a rationale due, the request waits for OK in the dialog. Cancel runs onDecline
        // instead, and no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(explanation)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same requestCode as the direct path, so the activity sees one
                            // code whichever path was taken.
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, onDecline)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        // False is returned even on the dialog path, before the user has answered. A later grant
        // reaches only the activity callback.
        return false;
    }

    public static boolean checkAndRequest(Activity activity, String permission, int requestCode,
                                          String explanation, DialogInterface.OnClickListener onDecline) {
        return requestPermission(activity, permission, requestCode, explanation, onDecline);
    }
}
