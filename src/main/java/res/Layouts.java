package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class Layouts {
    public static int activity_capture = R.layout.activity_capture;
}
