/*
 * Runs the login screen: onCreate builds the form, restores saved credentials and applies stored
 * network settings, and login requests pass through a permission check, a Bluetooth-enable request
 * and field validation before credentials go to AppConfigHolder. A scanned or cached QR
 * configuration is kept in the static AppConfigHolder.current, which attemptLogin checks before
 * reading the form; onResume clears it unless the activity is returning from a scan. Permission
 * results go to onPermissionsResult, which asks for Bluetooth; the Bluetooth result reaches
 * onSignInResult, which calls checkPermissionsAndLogin again when pendingSignIn is set. Hidden tap
 * counters unlock beacon emulation and the URL settings menu, and settings are stored under
 * "[logger]" keys in SettingsStore.
 */
package com.telmeno.naologger.views;

import api.ApiProvider;
import app.auth.AppConfigHolder;
import common.ResIds;
import app.meltera.SettingsHolder;
import res.id;
import res.layout;
import res.string;
import app.json.DialogHelper;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;
import app.json.UrlHelper;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AuthenticationView extends AppCompatActivity {
    /**
     * Built from getClass() when the instance is created, so the tag follows the runtime class
     * name.
     */
    public final String TAG = this.getClass().getSimpleName();
    // UI references.
    private CardView loginCard;
    private Button loginButton;
    private CheckBox rememberCheckBox;
    /**
     * Has setAdapter, so it works as an auto-complete field; onCreate gives it a one-entry
     * dropdown with the "delegate-" prefix.
     */
    private ClearableEditText userField;
    private EditText passwordField;
    private ClearableEditText delegateField;
    private ImageButton qrButton;
    private View formView;
    private View progressView;
    private TextView infoText;
    private TextView statusText;
    /**
     * Assigned in onCreate. Credential saving, error display, cookie loading and the QR-cache
     * check all go through it, so those paths can run only after onCreate.
     */
    private AppConfigHolder appConfig = null;
    /**
     * Counts taps on the hidden URL-config area; onHiddenTap resets it to 0 on the eighth tap.
     */
    private int devTapCount = 0;
    /**
     * Read by onPrepareOptionsMenu to show or hide the settings item. onCreateOptionsMenu
     * overwrites it with the first inflated item's visibility, and onHiddenTap sets it to true.
     */
    private boolean urlConfigEnabled = false;
    /**
     * Mirrors "[logger]http_insecure_connection". onCreate loads it, and setInsecureConnection
     * changes it and writes it back.
     */
    private boolean insecureConnection = false;

    /**
     * The grant map comes back through permissionsLauncher to onPermissionsResult.
     */
    private void launchPermissions(String[] perms) {
        permissionsLauncher.launch(perms);
    }

    /**
     * Used when no cookie file exists for the user, so the status message is followed by the login
     * message dialog.
     */
    private void showUnavailable() {
        appConfig.showError(this.getApplicationContext().getString(string.login_message));
    }

    /**
     * Hold a snapshot of the form taken by attemptLogin, or the values restored by
     * restoreSavedFields.
     */
    private String username;
    private String password, delegateCode;

    /**
     * Registered at the end of onCreate. Its result is routed to onSignInResult, which uses
     * pendingSignIn to decide whether to continue the login.
     */
    private ActivityResultLauncher signInLauncher;

    /**
     * The QR path runs first and skips validation entirely. Otherwise the password is checked
     * before the username, so when both are invalid the username field gets focus. For example, an
     * empty password with user "bob" marks both fields and focuses the user field.
     */
    private void attemptLogin() {
        SettingsHolder.getInstance().setServerConfig(null);
        // Reset errors.
        userField.setError(null);
        passwordField.setError(null);

        // A non-null static config means a QR code was applied. The login user becomes "delegate-"
        // plus the QR delegate id, the password becomes its secret, and the delegate field text is
        // passed as the code.
        if (AppConfigHolder.current != null) {
            // custom qr
            appConfig.saveCredentials(
                    "delegate-" + AppConfigHolder.current.getDelegateId(),
                    AppConfigHolder.current.getDelegateSecret(),
                    delegateField.getText().toString());
            statusText.setText(string.progress_signing_in);
            appConfig.showError(getApplicationContext().getString(string.login_message));
            return;
        }
        // Store values at the time of the login attempt.
        username = userField.getText().toString();
        delegateCode = delegateField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 4) {
            passwordField.setError(getString(string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            userField.setError(getString(string.error_field_required));
            focusView = userField;
            cancel = true;
        } else if(!(username.contains("@") || username.contains("delegate-"))) {
                userField.setError(getString(string.error_invalid_email));
                focusView = userField;
                cancel = true;
        } else if(username.contains("delegate-")) {
            if(TextUtils.isEmpty(delegateCode)) {
                delegateField.setError(getString(string.error_field_required));
                focusView = delegateField;
                cancel = true;
            }
        }
        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            setFormEnabled(true);
        } else {
            // The credentials are saved before the cookie lookup, whichever mode the user then
            // picks.
            appConfig.saveCredentials(username, password, delegateCode);
            // The cookie file is keyed by username, and its presence alone decides whether the
            // offline/online choice is offered.
            final String cookiePath = StoragePaths.cookieFilePath(username);
            if(new File(cookiePath).exists()) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OFFLINE loads the stored cookies and marks the server config offline,
                        // and a read failure falls back to the login message. ONLINE shows the
                        // login message. Any other button returns before dialog.cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: //OFFLINE MODE
                                try {
                                    appConfig.loadCookies(FileUtils.readFile(cookiePath));
                                    SettingsHolder.getInstance().getServerConfig().setOffline(true);
                                    break;
                                } catch (IOException e) {
                                    LogHelper.logError(getClass().getName(), "can not read cookies file");
                                    statusText.setText(string.progress_signing_in);
                                    appConfig.showError(getApplicationContext().getString(string.login_message));
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE: //ONLINE MODE
                                appConfig.showError(getApplicationContext().getString(string.login_message));
                                break;
                            default:
                                return;
                        }
                        // Cancelling the dialog fires the OnCancelListener below, which calls
                        // setFormEnabled(true), so both chosen buttons also reach that listener.
                        dialog.cancel();
                    }
                };

                // showDialog does nothing if the activity is finishing, and otherwise shows the
                // dialog on the UI thread.
                showDialog(new AlertDialog.Builder(this)
                        .setMessage("Work offline?")
                        .setPositiveButton("OFFLINE", onClick)
                        .setNegativeButton("ONLINE", onClick)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {setFormEnabled(true); }
                        })
                        .create());
            } else {
                statusText.setText(string.progress_signing_in);
                showUnavailable();
            }
        }
    }

    /**
     * Unboxes each result value so that it can be used as the allMatch predicate.
     */
    private static boolean isGranted(Boolean granted) {
        return granted;
    }


    private void onPermissionsResult(Map<String, Boolean> result){
        // allMatch is true for an empty map as well, so the Bluetooth request also follows when no
        // permissions come back. signIn=true makes the Bluetooth result continue into
        // checkPermissionsAndLogin.
        if(result.values().stream().allMatch(AuthenticationView::isGranted)) {
            requestBluetoothEnable(true);
        }
    }


    private void requestPermissions() {
        // The list is built twice from the same SDK checks, so the array size matches the list
        // size.
        launchPermissions(requiredPermissions(false).toArray(new String[requiredPermissions(false).size() ]));
    }

    /**
     * The delegate field is deliberately absent from this list. It stays editable so that typing a
     * code can re-enable everything else, and the card is dimmed to 40% opacity while disabled.
     */
    private void setFieldsEnabled(boolean enabled) {
        userField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        qrButton.setEnabled(enabled);
        loginCard.setAlpha(enabled ? 1f : 0.4f);
        loginCard.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    /**
     * The list depends on the device SDK level. On API 28 it holds fine location and
     * external-storage write, two entries. On API 34 it holds fine location, the three Bluetooth
     * permissions and notifications, five entries.
     */
    private static ArrayList<String> requiredPermissions(boolean background) {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            perms.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN);
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
            perms.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= 34) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return perms;
    }


    /**
     * Launcher for the runtime permissions request.
     */
    private final ActivityResultLauncher permissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), AuthenticationView.this::onPermissionsResult);


    /**
     * Launched from a QR click when no cached code is used, and from a long press. The result goes
     * to onCameraPermissionResult.
     */
    ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), AuthenticationView.this::onCameraPermissionResult);
    private void onCameraPermissionResult(Map<String, Boolean> result) {
        Log.d(TAG, "cameraPermissionRequest >> ");
        // A missing camera key counts as denied through getOrDefault. When granted, the scanner
        // opens after a short delay.
        if(result.getOrDefault(Manifest.permission.CAMERA, false)) {
            launchCaptureDelayed();
        }
    }



    /**
     * Starts an immediate Play update with request code 2. A send failure is only printed.
     */
    private void startUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo, DialogInterface dialog, int which) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    2);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Records when the user declined the update, as a 14-digit yyyyMMddHHmmss string that
     * checkForUpdate later parses with the same pattern.
     */
    private static void recordUpdateDeclined(DialogInterface dialog, int which) {
        SettingsStore.getInstance().putString("[logger]version_update_request", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
    }


    /**
     * Runs from the Play update-info success callback. With no stored decline time, the prompt
     * appears at once. Otherwise it appears only when more than five whole days have passed, and
     * any parse failure is swallowed so that no prompt appears.
     */
    private void checkForUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if(appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // ask again only if the last update request is more than 5 days old
                String lastUpdateTimePreference = SettingsStore.getInstance().getStringOrDefault("[logger]version_update_request", "");
                if(lastUpdateTimePreference.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle("New Version Available")
                            .setMessage("Please update to the latest version for new features and improvements.")
                            .setPositiveButton("Update", (dialog, which) -> startUpdate(appUpdateManager, appUpdateInfo, dialog, which))
                            .setNegativeButton("Cancel", (dialog, which) -> recordUpdateDeclined(dialog, which))
                            .show();
                    return;
                }

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                Date lastUpdateTime = format.parse(lastUpdateTimePreference);
                Date currentTime = new Date();
                long diffInMillis = currentTime.getTime() - lastUpdateTime.getTime();
                // Dividing by 86,400,000 ms truncates, so 5 days 23 hours gives 5 and stays
                // silent, while 6 days gives 6 and prompts.
                long diffInDays = diffInMillis / (1000 * 60 * 60 * 24);
                if(diffInDays > 5) {
                    new AlertDialog.Builder(this)
                            .setTitle("New Version Available")
                            .setMessage("Please update to the latest version for new features and improvements.")
                            .setPositiveButton("Update", (dialog, which) -> startUpdate(appUpdateManager, appUpdateInfo, dialog, which))
                            .setNegativeButton("Cancel", (dialog, which) -> recordUpdateDeclined(dialog, which))
                            .show();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shared by the SDK label, the version label and the emulation text. Taps on any of them add
     * to one count, and the eighth tap shows the beacon emulation prompt and resets the count.
     */
    private View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tapCount++;
            if (tapCount == 8) {
                showBeaconEmulationPrompt();
                tapCount = 0;
            }
        }
    };

    private int tapCount = 0;

    /**
     * The notice appears only the first time the mode is unlocked. Later bursts of eight taps only
     * reset the counter.
     */
    private void onHiddenTap(View view) {
        devTapCount++;
        if (devTapCount == 8) {
            if (!urlConfigEnabled)
                showUrlConfigNotice();

            urlConfigEnabled = true;
            devTapCount = 0;
        }
    }

    /**
     * When the QR cache is enabled and a code is stored, that code is applied without the camera.
     * In every other case the camera permission request leads to the scanner.
     */
    private void onQrClick(View view) {
        if(appConfig.isQrCacheEnabled()) {
            String savedQr = SettingsStore.getInstance().getString2("[logger]qr_code_configuration");
            if (savedQr != null) {
                applyQrConfig(savedQr);
                return;
            }
        }
        cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
    }

    private void onSignInResult(ActivityResult result) {
        if (pendingSignIn) {
            // Login continues when the Bluetooth request was made for a sign-in, whatever the
            // user answered.
            pendingSignIn = false;
            checkPermissionsAndLogin();
        }
    }

    /**
     * A parse failure (empty, non-numeric or outside int range) falls back to 30. "45" stores 45
     * and "0" stores 0. setInsecureConnection runs first, so the insecure flag is saved even when
     * the timeout text is invalid.
     */
    private void saveTimeoutSettings(CheckBox box, EditText editText, DialogInterface dialog, int which) {
        try {
            setInsecureConnection(box.isChecked());
            // Stored only below Integer.MAX_VALUE, so entering exactly 2147483647 leaves the
            // previous timeout in place.
            if (Integer.parseInt(editText.getText().toString()) < Integer.MAX_VALUE)
                SettingsStore.getInstance().putLong("[logger]http_request_timeout", Integer.parseInt(editText.getText().toString()));
        } catch (Exception ignored) {
            SettingsStore.getInstance().putLong("[logger]http_request_timeout", 30L);
        }
        ApiProvider.getInstance().reload(this.getApplicationContext());
    }

    /**
     * Set by requestBluetoothEnable and consumed by onSignInResult.
     */
    private boolean pendingSignIn = false;

    private void requestBluetoothEnable(boolean signIn) {
            pendingSignIn = signIn;
            // The flag is stored before launching, because the result callback reads it and has no
            // other way to know why the request was made.
            signInLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    .putExtra("SignIn", signIn));
    }

    /**
     * A null stored value leaves its field unchanged. A non-null delegate code enables the other
     * fields only when it is non-empty, and the delegate code is read from the "[logger]user_name"
     * key.
     */
    private void restoreSavedFields() {
        String savedLogin = SettingsStore.getInstance().getUserLogin();
        String savedPassword = SettingsStore.getInstance().getUserPassword();
        String savedDelegate = SettingsStore.getInstance().getString2("[logger]user_name");
        boolean checked = SettingsStore.getInstance().getBoolean2("[logger]user_credential");
        rememberCheckBox.setChecked(checked);
        if (savedDelegate != null) {
            delegateCode = savedDelegate;
            delegateField.setText(savedDelegate);
            setFieldsEnabled(!delegateCode.isEmpty());
        }
        if (savedLogin != null) {
            username = savedLogin;
            userField.setText(savedLogin);
        }
        if (savedPassword != null) {
            password = savedPassword;
            passwordField.setText(savedPassword);
        }
    }

    public void launchCaptureDelayed() {
        // The no-argument Handler posts to the calling thread's looper. Request code 3 is the
        // value onActivityResult matches as a scan result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent CamIntent = new Intent(AuthenticationView.this, CaptureView.class);
                startActivityForResult(CamIntent, 3);
            }
        }, 700);
    }

    /**
     * When every required permission is granted, login is attempted directly. Otherwise the
     * non-cancelable dialog leads to requestPermissions, and a full grant then comes back here
     * through the Bluetooth request.
     */
    public void checkPermissionsAndLogin() {
        boolean hasPermissions = true;
        ArrayList<String> p = requiredPermissions(true);
        for (String perm : p)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
            }
        if (hasPermissions) {
            attemptLogin();
        } else {
            new AlertDialog.Builder(this).setCancelable(false).setMessage(
                "You need to allow permissions in order to use " + getString(string
                    .app_name)
                    + ".\n" + "Application need to access your location in background in order to keep service running when not visible."
            ).setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestPermissions();
                    }
                }).show();
        }
    }

    /**
     * Enabling stores a timestamp that starts the one-week window checked in onCreate, and
     * disabling removes it. Both cases push the flag to the SDK config and reload ApiProvider.
     */
    public void setInsecureConnection(boolean insecureConnection) {
        this.insecureConnection = insecureConnection;
        SettingsStore.getInstance().putBoolean("[logger]http_insecure_connection", this.insecureConnection);
        if(this.insecureConnection)
            SettingsStore.getInstance().putLong("[logger]http_insecure_connection_timeout", System.currentTimeMillis());
        else
            SettingsStore.getInstance().remove("[logger]http_insecure_connection_timeout");

        NAOServicesConfig.allowInsecureConnections(this.insecureConnection);
        ApiProvider.getInstance().reload(this.getApplicationContext());
    }

    public boolean isRememberChecked() {
        // The checkbox is assigned in onCreate, so earlier calls report unchecked.
        if (rememberCheckBox != null) {
            return rememberCheckBox.isChecked();
        }
        return false;
    }

    public void openSiteSelection() {
        Intent intent = new Intent(this, SiteSelectionView.class);
        // REORDER_TO_FRONT brings an existing site-selection instance forward instead of stacking
        // a new one, and request code 1 is used.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 1);
    }

    public void setFormEnabled(boolean enabled) {
    }

    public void showServerError(String error) {
        // Falls back to the generic server error text when no message can be extracted from the
        // response.
        String message = JsonHelper.parseErrorMessage(error);
        if (message == null)
            message = getString(string.error_server);
        DialogHelper.showMessage(this, message);
    }

    public void showKeyError() {
        DialogHelper.showMessage(this, getString(string.error_key));
    }

    public void showNetworkError() {
        DialogHelper.showMessage(this, getString(string.error_network));
    }

    public void quitApp() {
        LogHelper.logInfo(this.getClass().getName(), "quit ...");
        // finish runs before the process is killed so that the activity is closed before the
        // process ends.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Invoke dialog in the UI thread
     */
    public void showDialog(final AlertDialog dialog) {
        // Skipping the dialog while the activity is finishing avoids showing a window for an
        // activity that is going away.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Prompt the user if beacon emulation should be enabled or not.
     */
    public void showBeaconEmulationPrompt() {
        // The dialog is non-cancelable, so the user must answer. Each answer writes
        // "[logger]developer_mode" explicitly, so "No" also overwrites an earlier true.
        showDialog(new AlertDialog.Builder(this)
            .setMessage("Do you want to enable beacon emulation?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    SettingsStore.getInstance().putBoolean("[logger]developer_mode", true);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    SettingsStore.getInstance().putBoolean("[logger]developer_mode", false);
                }
            })
            .create());
    }

    /**
     * Show a notice to the user informing that they have enabled url configuration.
     */
    public void showUrlConfigNotice() {
        showDialog(new AlertDialog.Builder(this)
            .setTitle(string.app_name)
            .setCancelable(false)
            .setMessage("You have enabled url configuration changes in menu.")
            .setNeutralButton(string.button_ok, null)
            .create());
    }

    /**
     * Shows or hides the progress UI in place of the login form.
     */
    public void showProgress(final boolean show) {
        // Both views are made visible before their alpha animations so that the cross-fade can be
        // seen. Each end listener then sets the final visibility, and the keyboard is hidden at
        // once.
        int shortAnimTime = getResources().getInteger(
            android.R.integer.config_shortAnimTime);

        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE
                        : View.GONE);
                }
            });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE
                        : View.VISIBLE);
                }
            });
        DialogHelper.hideKeyboard(getApplicationContext(), this);
    }

    public void applyQrConfig(String config) {
        // A null parse leaves the static config null, and nothing else happens. A valid config is
        // cached when enabled, the form is cleared, and the login flow starts, in which
        // attemptLogin takes the QR branch.
        AppConfigHolder.current = JsonHelper.parseQrConfig(config);
        if (AppConfigHolder.current != null) {
            if (appConfig.isQrCacheEnabled())
                SettingsStore.getInstance().putString("[logger]qr_code_configuration", config);
            passwordField.setText("");
            userField.setText("");
            checkPermissionsAndLogin();
        }
    }

    /**
     * onResume runs after onActivityResult. Setting this flag on a scan result keeps onResume from
     * clearing the QR config that was just applied.
     */
    private boolean returningFromScan = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is RESULT_OK. Scanner cancellation and the results for request codes 1 and 2 fall to
        // the else branch and restore saved fields.
        if (requestCode == 3 && resultCode == -1) //from scan result
        {
            String cfg = intent.getStringExtra("SCAN_RESULT");
            returningFromScan = true;
            applyQrConfig(cfg);
        } else {
            restoreSavedFields();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(NAOServicesConfig.getNAOLog(this.getApplicationContext()));

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> checkForUpdate(appUpdateManager, info));

        setContentView(layout.authentication_view);
        // The store is initialised before AppConfigHolder is created and before any preference
        // below is read or written.
        SettingsStore.getInstance().init(this);

        appConfig = new AppConfigHolder(this);
        rememberCheckBox = findViewById(id.remember_checkbox);
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The remember choice is saved on every toggle, and restoreSavedFields later reads
                // it back from the same key.
                SettingsStore.getInstance().putBoolean("[logger]user_credential", b);
            }
        });

        infoText = findViewById(id.tc_info);
        infoText.setText(Html.fromHtml(getString(string.terms_info)));
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        // Starting from an empty code keeps the fields disabled until setFieldsEnabled below runs.
        // They become enabled only when a delegate code is typed or restored.
        delegateCode = "";
        delegateField = findViewById(id.delegate_field);
        delegateField.setText(delegateCode);
        delegateField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty delegate text enables the other fields, and clearing it disables
                // them again.
                setFieldsEnabled(charSequence.toString().isEmpty()? false : true);
            }

            @Override public void afterTextChanged(Editable editable) { }
        });
        delegateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // keyEvent is null for plain IME actions, so the null check comes before reading
                // its key code.
                if (i == EditorInfo.IME_ACTION_NEXT
                        || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    delegateField.clearFocus();
                }
                return false;
            }
        });

        // Set up the login form.
        userField = findViewById(id.user_field);
        passwordField = findViewById(id.password_field);

        userField.setText(username);
        String[] list = {"delegate-"};
        userField.setAdapter(new ArrayAdapter<>(this, layout.temp_simple_dropdown_item, list));
        userField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT
                        || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Moving from the username field to the password field calls prepareLogin on
                    // the config holder.
                    appConfig.prepareLogin();
                    passwordField.requestFocus();
                }
                return false;
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL and action id 666 always start the login. Done starts it only when
                // remember is checked, and otherwise Done just clears focus.
                if (id == EditorInfo.IME_NULL || id == 666
                        || (id == EditorInfo.IME_ACTION_DONE && rememberCheckBox.isChecked())) {
                    checkPermissionsAndLogin();
                    return true;
                }

                if(!rememberCheckBox.isChecked())
                    passwordField.clearFocus();
                return false;
            }
        });

        formView = findViewById(id.login_form);
        progressView = findViewById(id.login_progress);
        statusText = findViewById(id.login_status_message);

        loginButton = findViewById(id.sign_in_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setFormEnabled(false);
                checkPermissionsAndLogin();
            }
        });
        // The grant result arrives after onCreate returns, by which time signInLauncher has been
        // registered at the end of this method. A full grant therefore leads to the Bluetooth
        // request and then a login attempt.
        requestPermissions();

        boolean mStorageAvailable = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        // Without mounted external storage, a message is shown before the rest of setup continues.
        if (!mStorageAvailable) {
            DialogHelper.showMessage(this, getString(string.error_storage_unavailable));
            setFormEnabled(false);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StoragePaths.initialize(getApplicationContext());

        TextView sdkVersion = findViewById(id.sdkVersion);
        sdkVersion.setText("SDK: " + NAOServicesConfig.getSoftwareVersion());

        TextView tv = findViewById(id.version);
        tv.setText("App Version: V4.12.2.1-R8d946770");

        // The three views share a single listener and so a single tap count.
        sdkVersion.setOnClickListener(tapListener);
        tv.setOnClickListener(tapListener);
        ((TextView) findViewById(id.emulation_tap_text)).setOnClickListener(tapListener);
        findViewById(ResIds.url_config_tap_area).setOnClickListener(this::onHiddenTap);

        qrButton = findViewById(id.qr_btn);
        qrButton.setOnClickListener(this::onQrClick);
        // With caching enabled, a long press forces a fresh scan instead of reusing the stored
        // code.
        if (appConfig.isQrCacheEnabled()) {
            qrButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                    return true;
                }
            });
        }
        loginCard = findViewById(id.login_card);
        // This starts the fields disabled because the code is empty. restoreSavedFields on the
        // next line can enable them from a saved delegate code.
        setFieldsEnabled(!delegateCode.isEmpty());
        restoreSavedFields();

        // Defaults are written only when no config line exists yet, so URLs already configured are
        // kept.
        if (!UrlHelper.hasConfigLine("CLOUD_ROOT_URL"))
            UrlHelper.setCloudRootUrl(getString(string.default_cloud_root_url));
        if (!UrlHelper.hasConfigLine("S3_MEAS_URL"))
            UrlHelper.setS3MeasUrl(getString(string.default_s3_meas_url));
        insecureConnection = SettingsStore.getInstance().getBoolean2("[logger]http_insecure_connection");
        // One week is 604,800,000 ms, which fits in an int. A flag set eight days ago is turned
        // off and its timestamp removed. A still-valid flag is re-enabled and given a fresh
        // timestamp, so the week counts from the most recent launch.
        if(insecureConnection) {
            long timeout = SettingsStore.getInstance().getLong2("[logger]http_insecure_connection_timeout");
            // insecure connections stay allowed for one week
            setInsecureConnection(System.currentTimeMillis() - timeout <= 7*24*3600*1000);
        }

        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSignInResult(result));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(res.menu.authentication_menu, menu);
        // The first inflated item's visibility replaces the flag, and onPrepareOptionsMenu then
        // applies that value to the settings item.
        urlConfigEnabled =  menu.getItem(0).isVisible();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press quits the whole process. Repeated back events, and every other key,
        // return false without reaching the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            quitApp();
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * An empty cloud-root field resets to the default root. Empty EU or US fields write back their
     * current values, so only non-empty input changes them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == id.action_settings) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(layout.settings_layout, null);

            final EditText etUrl = dialogLayout.findViewById(id.edit_eu_url);
            final EditText usUrl = dialogLayout.findViewById(id.edit_us_url);
            final EditText cloudUrl = dialogLayout.findViewById(id.cloud_root_url);

            etUrl.setText(UrlHelper.getDistRootEuUrl(getApplicationContext()));
            usUrl.setText(UrlHelper.getDistRootUsUrl(getApplicationContext()));
            String urlList = UrlHelper.getCloudRootUrl();
            String savedRoot = SettingsStore.getInstance().getCloudUrl();

            // The field shows the current root list with the network endpoint appended, so root
            // "a" and endpoint "b" show as "a,b" unless a saved root overrides them.
            if(UrlHelper.getNetworkEndpoint() != null)
                urlList += ("," + UrlHelper.getNetworkEndpoint());

            if(!savedRoot.isEmpty())
                cloudUrl.setText(savedRoot);
            else
                cloudUrl.setText(urlList);

            showDialog(new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newCloudRoots = cloudUrl.getText().toString().trim();
                        if (newCloudRoots.isEmpty()) {
                            UrlHelper.setCloudRootUrl(getString(string.default_cloud_root_url));
                            SettingsStore.getInstance().setCloudUrl(getString(string.default_cloud_root_url));
                        }
                        else {
                            UrlHelper.setCloudRootUrl(newCloudRoots);
                            SettingsStore.getInstance().setCloudUrl(newCloudRoots);
                        }
                        String newUrl = etUrl.getText().toString();
                        if (newUrl.isEmpty())
                            UrlHelper.setDistRootEuUrl(getApplicationContext(), UrlHelper.getDistRootEuUrl(getApplicationContext()) );
                        else
                            UrlHelper.setDistRootEuUrl(getApplicationContext(), newUrl);
                        String usNewUrl = usUrl.getText().toString();
                        if (usNewUrl.isEmpty())
                            UrlHelper.setDistRootUsUrl(getApplicationContext(), UrlHelper.getDistRootUsUrl(getApplicationContext()));
                        else
                            UrlHelper.setDistRootUsUrl(getApplicationContext(), usNewUrl);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        //nothing to do
                    }
                })
                .create());
            return true;
        } else if (item.getItemId() == id.action_timeout) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(layout.timeout_layout, null);

            final EditText timeoutUrl = dialogLayout.findViewById(id.edit_timeout_edit_text);
            timeoutUrl.setText("" + ApiProvider.getInstance().getTimeout());
            final CheckBox timeoutCheck = dialogLayout.findViewById(id.timeout_enable_check_box);
            // Toggling the checkbox resets the field to 30 or 0. Because the listener is attached
            // before the setChecked(false) call below, that call also writes "0" whenever the box
            // started checked.
            timeoutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timeoutUrl.setEnabled(isChecked);
                    timeoutUrl.setText(isChecked ? "30" : "0");
                }
            });
            final CheckBox connectionCheck = dialogLayout.findViewById(id.enable_insecure_connection);
            connectionCheck.setChecked(insecureConnection);

            // A stored timeout of 0 shows the timeout as disabled, with the box unchecked and the
            // field greyed out.
            if (ApiProvider.getInstance().getTimeout()==0) {
                timeoutCheck.setChecked(false);
                timeoutUrl.setEnabled(false);
            }

            showDialog(new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setView(dialogLayout)
                .setPositiveButton("OK", (dialog, which) -> saveTimeoutSettings(connectionCheck, timeoutUrl, dialog, which))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        //nothing to do
                    }
                })
                .create());
        }

        // Only the settings item returns true. The timeout item shows its dialog and then falls
        // through to false.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem urlConfig = menu.findItem(id.action_settings);
        // The settings item stays hidden until the hidden-tap unlock or the menu resource makes
        // the flag true.
        urlConfig.setVisible(urlConfigEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any QR config is dropped on return unless the return is from the scanner. ApiProvider is
        // reloaded and the background service is stopped each time the screen resumes.
        if (!returningFromScan)
            AppConfigHolder.current=null;

        returningFromScan = false;
        ApiProvider.getInstance().reload(this.getApplicationContext());
        stopService(new Intent(this, NaoServiceController.class));
    }
}
