/*
 * Log environments, each with a fixed integer code from 0 to 3 that getNumber exposes for the
 * NumberedEnum contract.
 */
package app.session;

public enum LogEnvironment implements com.google.firebase.encoders.json.NumberedEnum {
    LOG_ENVIRONMENT_UNKNOWN(0),
    LOG_ENVIRONMENT_AUTOPUSH(1),
    LOG_ENVIRONMENT_STAGING(2),
    LOG_ENVIRONMENT_PROD(3);

    private final int code;

    LogEnvironment(int code) {
        this.code = code;
    }

    @Override
    public int getNumber() {
        return code;
    }
}
