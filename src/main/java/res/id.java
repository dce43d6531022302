/*
 * Copies view ids from R.id into static int fields, each named after the R.id entry it holds. The
 * fields are not final, so they are not compile-time constants: they are read at run time and hold
 * whatever was assigned when the class was initialized.
 */
package res;

import com.telmeno.naologger.R;

/**
 * Resource ids of the app, taken from the R that aapt generates.
 */
public abstract class id {
    /**
     * Each initializer refers to an R.id entry, so a layout must declare that id for this class to
     * compile.
     */
    public static int action_settings = R.id.action_settings;
    public static int action_timeout = R.id.action_timeout;
    public static int cloud_root_url = R.id.cloud_root_url;
    public static int delegate_field = R.id.delegate_field;
    public static int edit_eu_url = R.id.edit_eu_url;
    public static int edit_timeout_edit_text = R.id.edit_timeout_edit_text;
    public static int edit_us_url = R.id.edit_us_url;
    public static int emulation_tap_text = R.id.emulation_tap_text;
    public static int enable_insecure_connection = R.id.enable_insecure_connection;
    public static int login_card = R.id.login_card;
    public static int login_form = R.id.login_form;
    public static int login_progress = R.id.login_progress;
    public static int login_status_message = R.id.login_status_message;
    public static int password_field = R.id.password_field;
    public static int qr_btn = R.id.qr_btn;
    public static int remember_checkbox = R.id.remember_checkbox;
    public static int sdkVersion = R.id.sdkVersion;
    public static int sign_in_button = R.id.sign_in_button;
    public static int tc_info = R.id.tc_info;
    public static int timeout_enable_check_box = R.id.timeout_enable_check_box;
    public static int user_field = R.id.user_field;
    public static int version = R.id.version;
}
