package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class Ids {
    public static int status = R.id.capture_status;
    public static int surfaceView = R.id.capture_surface;
}
