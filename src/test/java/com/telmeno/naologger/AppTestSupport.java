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

    /**
     * Android starts each launch in a new process, while Robolectric keeps static fields from test to test: the
     * storage paths singleton forgets the application of an earlier test, so this test's folders and cnf.txt are read.
     */
    public static void forgetPreviousApp() throws ReflectiveOperationException {
        java.lang.reflect.Field paths = app.json.StoragePaths.class.getDeclaredField("instance");
        paths.setAccessible(true);
        paths.set(null, null);
    }
}
