package app.beacon;

/**
 * The signed-in user as the positioning cloud answered the sign-in: id, name, the session token
 * that every request carries, the admin flag, the expiration date, and whether the app works offline from the saved
 * session.
 */
public class ServerConfig {

    private final int userId;
    private final String userName;
    private final String rememberToken;
    private final boolean admin;
    private boolean offline;
    private String expiration;

    public ServerConfig(int userId, String userName, String rememberToken, boolean admin) {
        this.userId = userId;
        this.userName = userName;
        this.rememberToken = rememberToken;
        this.admin = admin;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The session token, filled into the request URLs as remember_token.
     */
    public String getUrl() {
        return rememberToken;
    }

    /**
     * The login written into the log files' comments.
     */
    public String getServerUrl() {
        return userName;
    }

    /**
     * The name the SDK's tracking and the MQTT client id are keyed on.
     */
    public String getIdentifier() {
        return userName;
    }

    public String getBaseUrl() {
        return userName;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * When the account expires, as the sign-in answered it; null for an account without end.
     */
    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public boolean isOfflineMode() {
        return offline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
