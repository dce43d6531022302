package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class menu {
    public static int authentication_menu = R.menu.authentication_menu;
}
