/*
 * Builds per-process preference file names once, at class initialization, so each process of the
 * app gets its own session data and settings file names.
 */
package app.session;

import android.util.Base64;

import kotlin.text.StringsKt;

public final class SessionPreferenceKeys {
    public static final SessionPreferenceKeys INSTANCE = new SessionPreferenceKeys();

    /**
     * The process name is turned into UTF-8 bytes and Base64 with flags 10 (URL_SAFE and NO_WRAP),
     * giving a single line without '/' or '+' that can sit in a file name.
     */
    private static final String processNameEncoded = Base64.encodeToString(StringsKt.encodeToByteArray(ProcessDetailsProvider.INSTANCE.getProcessName()), 10);
    private static final String dataFileName = "firebase_session_" + processNameEncoded + "_data";
    private static final String settingsFileName = "firebase_session_" + processNameEncoded + "_settings";

    private SessionPreferenceKeys() {}

    public final String getDataFileName() {
        return dataFileName;
    }

    public final String getSettingsFileName() {
        return settingsFileName;
    }
}
