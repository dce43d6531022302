package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class MipmapRes {
    public static int ic_launcher = R.mipmap.ic_launcher;
}
