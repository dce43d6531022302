package utils;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK writes its log: nao_sdk.log in the app's ".nao" folder (external files, or the
 * internal files folder when shared storage is unavailable).
 */
public class LogFileLocator {
    private final Context context;

    public LogFileLocator(Context context) {
        this.context = context;
    }

    public String getLogFilePath() {
        File dir = context.getExternalFilesDir(".nao");
        if (dir == null) {
            dir = new File(context.getFilesDir(), ".nao");
        }
        dir.mkdirs();
        return new File(dir, "nao_sdk.log").getAbsolutePath();
    }
}
