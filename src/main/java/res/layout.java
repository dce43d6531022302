package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class layout {
    public static int authentication_view = R.layout.authentication_view;
    public static int settings_layout = R.layout.settings_layout;
    public static int temp_simple_dropdown_item = R.layout.list_item;
    public static int timeout_layout = R.layout.timeout_layout;
}
