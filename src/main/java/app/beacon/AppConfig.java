package app.beacon;

/**
 * The application's service configuration as the positioning service reads it: its code is the
 * root URL the SDK is pointed at.
 */
public interface AppConfig {
    String getCode();
}
