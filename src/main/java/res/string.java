/*
 * Copies string resource ids from R.string into static int fields, each named after its R.string
 * entry. They hold ids, not text: the localized text is obtained by resolving an id through
 * Resources, for example with getString.
 */
package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class string {
    /**
     * Like the others, this field is not final and takes its value when the class is initialized.
     */
    public static int app_name = R.string.app_name;
    public static int button_ok = R.string.button_ok;
    public static int default_cloud_root_url = R.string.default_cloud_root_url;
    public static int default_s3_meas_url = R.string.default_s3_meas_url;
    public static int error_field_required = R.string.error_field_required;
    public static int error_invalid_email = R.string.error_invalid_email;
    public static int error_invalid_password = R.string.error_invalid_password;
    public static int error_key = R.string.error_key;
    public static int error_network = R.string.error_network;
    public static int error_server = R.string.error_server;
    public static int error_storage_unavailable = R.string.error_storage_unavailable;
    public static int login_message = R.string.login_message;
    public static int progress_signing_in = R.string.progress_signing_in;
    public static int terms_info = R.string.terms_info;
}
