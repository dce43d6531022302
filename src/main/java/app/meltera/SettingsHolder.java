/*
 * Process-wide singleton holding the server configuration; getServerUrl returns null until
 * setServerConfig supplies one, while getServerConfig returns the raw field.
 */
package app.meltera;

import app.beacon.ServerConfig;

public class SettingsHolder {

    private static final SettingsHolder instance = new SettingsHolder();
    private ServerConfig serverConfig = null;

    public static final SettingsHolder getInstance() {
        return instance;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public String getServerUrl() {
        return serverConfig != null ? serverConfig.getUrl() : null;
    }


    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

}
