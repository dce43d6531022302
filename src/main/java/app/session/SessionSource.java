package app.session;

/**
 * A store of session values (the data store or the settings store, see SessionPreferenceKeys).
 */
public interface SessionSource {
}
