package common;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class ResIds {
    public static int url_config_tap_area = R.id.url_config_tap_area;
}
