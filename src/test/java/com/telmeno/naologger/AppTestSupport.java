package com.telmeno.naologger;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.CloudServer;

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
}
