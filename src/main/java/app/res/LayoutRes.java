/*
 * Holds one literal layout id and nine layout ids copied from the generated R class; all are
 * static, non-final and reassignable.
 */
package app.res;

public abstract class LayoutRes {
    public static int layout_a = 2130903042;

    // Names the code reads, set from the generated R (pinned ones in res/values/public.xml).
    public static int activity_main = R.layout.activity_main;
    public static int banner_retry = R.layout.banner_retry;
    public static int banner_sync = R.layout.banner_sync;
    public static int banner_warning = R.layout.banner_warning;
    public static int dialog_api_key = R.layout.dialog_api_key;
    public static int dialog_send_log = R.layout.dialog_send_log;
    public static int dialog_sensors = R.layout.dialog_sensors;
    public static int popup_suggestions = R.layout.popup_suggestions;
    /**
     * Same id as ColorRes.SPINNER_ITEM, since both read R.layout.spinner_item.
     */
    public static int spinner_item = R.layout.spinner_item;
}
