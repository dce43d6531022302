package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class LayoutRes {
    public static int apiKeyDialog = R.layout.dialog_api_key;
    public static int siteList = R.layout.site_list;
    public static int siteListItem = R.layout.site_list_item;
    public static int siteSelectionView = R.layout.site_selection_view;
}
