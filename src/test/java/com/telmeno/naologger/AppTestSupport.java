package com.telmeno.naologger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.CloudServer;

import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.fota.service.NAOMelteRaService;

/** Test support: the cloud replacement on localhost, the app's server setting pointed at it, screenshots. */
public final class AppTestSupport {

    private AppTestSupport() { }

    /** Starts the cloud replacement on a copy of its sample data and writes the app's CLOUD_ROOT_URL line. */
    public static String startCloud() throws IOException {
        String url = CloudServer.start(CloudServer.copyOfSample());
        pointAppAt(url);
        return url;
    }

    /** The app reads its server from the CLOUD_ROOT_URL line of cnf.txt in its external files folder. */
    public static void pointAppAt(String url) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(".nao");
        dir.mkdirs();
        Files.write(new File(dir, "cnf.txt").toPath(),
                ("CLOUD_ROOT_URL=" + url + "/\n").getBytes(StandardCharsets.UTF_8));
        pointStoragePathsAt(url);
    }

    /**
     * What the phone and Android give the app: its runtime permissions granted, Bluetooth on, and each of its bound
     * services created and handed to bindService callers (Robolectric binds nothing by itself).
     */
    public static void hostLikeAPhone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5a1e7e57c0ffee42");
        bind(shadow, app, NaoServiceController.class);
        bind(shadow, app, MyNaoService.class);
        bind(shadow, app, NAOMelteRaService.class);
    }

    private static void bind(ShadowApplication shadow, Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Lets background work finish and runs what it posted to the main thread, up to the given time. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws the activity's window into a PNG file under target/. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What signIn, openSiteSelection and openMainView made: the cloud's URL and data folder, the screens' intents and controllers. */
    public static String cloudUrl;
    public static java.nio.file.Path cloudData;
    public static Intent siteSelectionIntent;
    public static Intent mainViewIntent;
    public static org.robolectric.android.controller.ActivityController<com.telmeno.naologger.views.SiteSelectionView> siteSelection;
    public static org.robolectric.android.controller.ActivityController<com.telmeno.naologger.views.MainView> mainView;

    /** Runs the main looper and waits for background work until the condition holds or the time is up. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            if (condition.getAsBoolean()) return true;
            settle(50);
        }
        return false;
    }

    /**
     * Starts the cloud replacement, hosts the app like a phone and signs in with the sample account through the
     * program's own sign-in (AppConfigHolder, as the login form calls it). Returns the launcher, which has started
     * SiteSelectionView for result (siteSelectionIntent; see {@link #openSiteSelection}).
     */
    public static com.telmeno.naologger.views.AuthenticationView signIn() throws Exception {
        launch();
        com.telmeno.naologger.views.AuthenticationView auth =
                Robolectric.buildActivity(com.telmeno.naologger.views.AuthenticationView.class).setup().get();
        app.auth.AppConfigHolder holder = new app.auth.AppConfigHolder(auth);
        holder.saveCredentials("surveyor@example.com", "survey-pass", "");
        holder.showError(auth.getString(R.string.login_message));
        awaitSiteList(auth);
        return auth;
    }

    /**
     * A fresh install on a phone before the launcher opens: an earlier test's cloud, files and service let go, the cloud
     * replacement started on a copy of its sample data (cloudUrl, cloudData), the app and its distribution roots pointed
     * at it, hosted like a phone, storage mounted. Returns the cloud's URL.
     */
    public static String launch() throws Exception {
        if (cloudUrl != null) CloudServer.stop(cloudUrl);
        cloudData = nextCloudData != null ? nextCloudData : CloudServer.copyOfSample();
        nextCloudData = null;
        cloudUrl = CloudServer.start(cloudData);
        // A fresh install: the app keeps its storage paths in statics that outlive a test's Application, so the files
        // an earlier test left there go.
        if (app.json.StoragePaths.getInstance() != null) {
            deleteTree(new File(app.json.StoragePaths.getInstance().getBaseDir()));
            deleteTree(new File(app.json.StoragePaths.getInstance().getFilesBasePath()));
        }
        // and the positioning service an earlier test's screens bound is let go, as their process would end
        for (int i = 0; i < 100 && NaoServiceController.getInstance() != null; i++) NaoServiceController.release();
        // with the SDK's service, once the sensors-off order release() queued has reached it: else openSiteSelection
        // takes it for this launch's, and the server a QR code sets (NAOServicesConfig.setRootURL) goes to it
        if (com.telmeno.naosdk.managers.NaoServiceManager.getService() != null) {
            settle(300);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.telmeno.naosdk.managers.NaoServiceManager.class, "instance", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.telmeno.naosdk.managers.NaoServiceManager.class, "connected", false);
        }
        pointAppAt(cloudUrl);
        hostLikeAPhone();
        // the distribution roots of the launcher's URL settings dialog, where the SDK fetches a site's app file
        app.json.UrlHelper.setDistRootEuUrl(RuntimeEnvironment.getApplication(), cloudUrl);
        app.json.UrlHelper.setDistRootUsUrl(RuntimeEnvironment.getApplication(), cloudUrl);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return cloudUrl;
    }

    /** Waits until the launcher has started SiteSelectionView and keeps its intent (siteSelectionIntent). */
    public static void awaitSiteList(com.telmeno.naologger.views.AuthenticationView auth) throws InterruptedException {
        Intent[] started = new Intent[1];
        if (!await(() -> (started[0] = startedFor(auth, com.telmeno.naologger.views.SiteSelectionView.class)) != null, 10000)) {
            throw new AssertionError("sign-in did not open the site list: " + shownMessages());
        }
        siteSelectionIntent = started[0];
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Takes the activities started so far off Robolectric's stack (and the StartedActivities record) and returns the
     * last one of the given class, or null.
     */
    public static Intent startedFor(Activity activity, Class<? extends Activity> type) {
        java.util.List<Intent> intents = new java.util.ArrayList<>();
        for (Intent intent; (intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) intents.add(intent);
        synchronized (StartedActivities.STARTED) {
            intents.addAll(StartedActivities.STARTED);
            StartedActivities.STARTED.clear();
        }
        Intent found = null;
        for (Intent intent : intents) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The host's part for Activity.startActivityIfNeeded, which goes straight to the system's task manager (Robolectric
     * answers it with a proxy that drops the intent): this records the intents it is asked to start. Registered for
     * every test in robolectric.properties.
     */
    @org.robolectric.annotation.Implements(value = android.app.ActivityTaskManager.class, isInAndroidSdk = false,
            minSdk = 29)
    public static class StartedActivities extends org.robolectric.shadows.ShadowActivityTaskManager {
        static final java.util.List<Intent> STARTED = new java.util.ArrayList<>();

        @org.robolectric.annotation.Implementation
        protected static android.app.IActivityTaskManager getService() {
            android.app.IActivityTaskManager host = org.robolectric.shadows.ShadowActivityTaskManager.getService();
            return (android.app.IActivityTaskManager) java.lang.reflect.Proxy.newProxyInstance(
                    android.app.IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {android.app.IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) {
                            for (Object arg : args) {
                                if (arg instanceof Intent) synchronized (STARTED) { STARTED.add((Intent) arg); }
                            }
                        }
                        return method.invoke(host, args);
                    });
        }
    }

    /** Creates and resumes the SiteSelectionView that signIn saw started, and waits until its service is bound. */
    public static com.telmeno.naologger.views.SiteSelectionView openSiteSelection() throws Exception {
        siteSelection = Robolectric.buildActivity(com.telmeno.naologger.views.SiteSelectionView.class, siteSelectionIntent);
        com.telmeno.naologger.views.SiteSelectionView sites = siteSelection.setup().get();
        awaitSdkService(10000);
        settle(300);
        return sites;
    }

    /**
     * From the site list: taps the site row at siteIndex (rows sorted as shown), picks the API key named keyName in
     * the key picker when the site has several, and the mode in the mode chooser when there are several, then
     * creates the MainView the list started, with its map, controller and panels built. Returns the running MainView.
     */
    public static com.telmeno.naologger.views.MainView openMainView(com.telmeno.naologger.views.SiteSelectionView sites,
            int siteIndex, String keyName, String mode) throws Exception {
        tapSite(sites, siteIndex);
        Intent[] started = new Intent[1];
        await(() -> dialogWith(app.res.IdRes.apiKeySpinner) != null || modeChooser() != null
                || (started[0] = startedFor(sites, com.telmeno.naologger.views.MainView.class)) != null, 20000);
        android.app.Dialog keys = dialogWith(app.res.IdRes.apiKeySpinner);
        if (keys != null) {
            android.widget.Spinner spinner = keys.findViewById(app.res.IdRes.apiKeySpinner);
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(keyName + ": ")) spinner.setSelection(i);
            }
            ((android.app.AlertDialog) keys).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> modeChooser() != null
                    || (started[0] = startedFor(sites, com.telmeno.naologger.views.MainView.class)) != null, 20000);
        }
        android.app.AlertDialog chooser = modeChooser();
        if (chooser != null) {
            android.widget.ListAdapter adapter = chooser.getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (mode.equals(adapter.getItem(i))) Shadows.shadowOf(chooser).clickOnItem(i);
            }
        }
        Intent intent = started[0] != null ? started[0] : startedFor(sites, com.telmeno.naologger.views.MainView.class);
        if (intent == null) throw new AssertionError("no MainView was started: " + shownMessages());
        mainViewIntent = intent;
        mainView = Robolectric.buildActivity(com.telmeno.naologger.views.MainView.class, intent);
        com.telmeno.naologger.views.MainView main = mainView.setup().get();
        if (!sites.isFinishing()) siteSelection.pause().stop(); // covered by MainView, as on a phone
        settle(500);
        // Calibration and Evaluation on a site with trackables first ask to clear the attached ones: confirmed.
        android.app.Dialog clear = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (clear instanceof androidx.appcompat.app.AlertDialog && clear.isShowing()
                && String.valueOf(((android.widget.TextView) clear.findViewById(android.R.id.message)).getText()).contains("attached trackables")) {
            ((androidx.appcompat.app.AlertDialog) clear).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(500);
        }
        return main;
    }

    /** Taps the site row at index (rows sorted as shown) a second after the last tap, as a user would. */
    public static void tapSite(com.telmeno.naologger.views.SiteSelectionView sites, int index) {
        android.view.ViewGroup rows = (android.view.ViewGroup) sites.container.getChildAt(0);
        java.util.List<View> items = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isClickable()) items.add(rows.getChildAt(i));
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        items.get(index).performClick();
    }

    /** Signs in with the sample account and opens MainView for the site, key and mode (see the methods above). */
    public static com.telmeno.naologger.views.MainView openMainView(int siteIndex, String keyName, String mode)
            throws Exception {
        signIn();
        return openMainView(openSiteSelection(), siteIndex, keyName, mode);
    }

    private static android.app.Dialog dialogWith(int viewId) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }

    private static android.app.AlertDialog modeChooser() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                    && ((android.app.AlertDialog) dialog).getListView() != null
                    && ((android.app.AlertDialog) dialog).getListView().getAdapter() instanceof app.selection.IconArrayAdapter) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The messages of the dialogs shown so far, for failure messages. */
    public static String shownMessages() {
        StringBuilder text = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog) {
                text.append('[').append(Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage()).append(']');
            }
        }
        return text.toString();
    }

    /**
     * Android starts each launch in a new process, while Robolectric keeps static fields from test to test: the
     * storage paths singleton forgets the application of an earlier test, so this test's folders and cnf.txt are read.
     */
    public static void forgetPreviousApp() throws ReflectiveOperationException {
        java.lang.reflect.Field paths = app.json.StoragePaths.class.getDeclaredField("instance");
        paths.setAccessible(true);
        paths.set(null, null);
        synchronized (StartedActivities.STARTED) { StartedActivities.STARTED.clear(); }
    }

    /**
     * The app's storage paths are process-wide: after an earlier test they still name that test's folder, and the app
     * reads cnf.txt there. The URL settings dialog's own write puts the server there too.
     */
    private static void pointStoragePathsAt(String url) {
        if (app.json.StoragePaths.getInstance() == null) return;
        new File(app.json.StoragePaths.cnfFilePath()).getParentFile().mkdirs();
        app.json.UrlHelper.setCloudRootUrl(url);
    }

    /** A copy of the cloud's sample data (CloudServer.copyOfSample) that the next signIn serves, edited by the test. */
    public static java.nio.file.Path nextCloudData;

    /** A new process (forgetPreviousApp) of a fresh install (launch); returns the cloud's URL. */
    public static String launchWithCloud() throws Exception {
        forgetPreviousApp();
        return launch();
    }

    /**
     * Runs the main looper until the SDK has its bound service with its context (the connection is delivered there);
     * the SDK's handle calls give it only five seconds of real time, which a loaded machine may not meet.
     */
    public static boolean awaitSdkService(long millis) throws InterruptedException {
        return await(() -> com.telmeno.naosdk.managers.NaoServiceManager.getService() != null
                && com.telmeno.naosdk.managers.NaoServiceManager.getService().getNaoContext() != null, millis);
    }

    /** The first view of the given type under root (depth first) whose text is text, or any text when text is null. */
    public static <T extends android.widget.TextView> T findView(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((android.widget.TextView) root).getText()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T found = findView(((android.view.ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
