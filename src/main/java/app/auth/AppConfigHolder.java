package app.auth;

import com.telmeno.naologger.views.AuthenticationView;

import api.ApiProvider;
import app.beacon.TagBox;
import app.concurrent.Executors2;
import app.json.DialogHelper;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;
import app.json.UrlHelper;
import app.meltera.SiteHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Signs the user in to the positioning cloud for the login screen and holds the scanned QR
 * configuration (cloud root, NAO root, API key and modes of a delegate account).
 */
public class AppConfigHolder {

    /**
     * The scanned QR configuration, null when the form is used.
     */
    public static TagBox current = null;

    private final AuthenticationView view;
    private String user;
    private String password;
    private String delegateCode;

    public AppConfigHolder(AuthenticationView view) {
        this.view = view;
    }

    public void saveCredentials(String user, String password, String delegateCode) {
        this.user = user;
        this.password = password;
        this.delegateCode = delegateCode;
    }

    /**
     * The cached configuration is replayed by the QR button; a long press scans a new one.
     */
    public boolean isQrCacheEnabled() {
        return true;
    }

    /**
     * Builds the HTTP client again, so the coming login uses the current timeout and HTTPS settings.
     */
    public void prepareLogin() {
        ApiProvider.getInstance().reload(view.getApplicationContext());
    }

    /**
     * Offline sign-in from the login answer saved at the last online sign-in.
     */
    public void loadCookies(String json) {
        if (JsonHelper.parseAuthResponse(json)) {
            view.openSiteSelection();
        } else {
            view.showKeyError();
        }
    }

    /**
     * Sends the saved credentials to the cloud's login URL. A readable answer is stored as the
     * user's cookie file and opens the site list; an error answer shows its message, no answer
     * the network error, and anything else the given message.
     */
    public void showError(final String message) {
        view.showProgress(true);
        Executors2.getInstance().background().execute(new Runnable() {
            @Override
            public void run() {
                String response;
                if (delegateCode != null && !delegateCode.isEmpty()) {
                    response = post(UrlHelper.loginUrl(), "email", user, "password", password, "delegate_code", delegateCode);
                } else {
                    response = post(UrlHelper.loginUrl(), "email", user, "password", password);
                }
                final String answer = response;
                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginAnswer(answer, message);
                    }
                });
            }
        });
    }

    private void onLoginAnswer(String response, String message) {
        view.showProgress(false);
        view.setFormEnabled(true);
        if (response == null) {
            view.showNetworkError();
        } else if (JsonHelper.parseAuthResponse(response)) {
            if (SiteHolder.getInstance().getSites().isEmpty()) {
                view.showKeyError();
                return;
            }
            saveLogin(response);
            view.openSiteSelection();
        } else if (JsonHelper.parseErrorMessage(response) != null) {
            view.showServerError(response);
        } else {
            DialogHelper.showMessage(view, message);
        }
    }

    /**
     * POSTs the form and returns the body of the answer, an error answer's too (it carries the
     * server's message), or null when the server can not be reached.
     */
    private static String post(String url, String... form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int timeout = (int) ApiProvider.getInstance().getTimeout() * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                in.close();
            }
            connection.disconnect();
            return answer.toString("UTF-8");
        } catch (IOException e) {
            LogHelper.logError(AppConfigHolder.class.getName(), "login request failed: " + e);
            return null;
        }
    }

    private void saveLogin(String response) {
        SettingsStore settings = SettingsStore.getInstance();
        settings.putString("[logger]user_login", user);
        if (view.isRememberChecked()) {
            settings.putString("[logger]user_password", password);
            settings.putString("[logger]user_name", delegateCode);
        } else {
            settings.remove("[logger]user_password");
            settings.remove("[logger]user_name");
        }
        try {
            FileUtils.writeFile(response, StoragePaths.cookieFilePath(user));
        } catch (IOException e) {
            LogHelper.logWarning(getClass().getName(), "Can not save login response as cookies");
        }
    }
}
