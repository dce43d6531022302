package api;

import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.helpers.HttpHelper;

import app.json.SettingsStore;

/**
 * Holds the app's shared HTTP client. reload() builds it again from the settings (insecure HTTPS
 * flag); getTimeout() is the request timeout in seconds from the settings, 30 when none is set.
 */
public class ApiProvider {

    private static final ApiProvider instance = new ApiProvider();

    private HttpHelper httpHelper;

    public static ApiProvider getInstance() {
        return instance;
    }

    public void reload(Context context) {
        SettingsStore.getInstance().init(context);
        httpHelper = new HttpHelper(new ContextWrapper(context.getApplicationContext()),
                SettingsStore.getInstance().getBoolean2("[logger]http_insecure_connection"));
    }

    public long getTimeout() {
        long timeout = SettingsStore.getInstance().getLong2("[logger]http_request_timeout");
        return timeout < 0 ? 30 : timeout;
    }

    public HttpHelper getHttpHelper() {
        return httpHelper;
    }

    public HttpHelper getClient() {
        return httpHelper;
    }
}
