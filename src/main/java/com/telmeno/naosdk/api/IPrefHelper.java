/*
 * Declares, with no storage of its own, a preference store that subclasses implement: a getter and
 * setter for each of five value types, all addressed by a string key. It also declares a key
 * check, a boolean pair addressed by key plus field, and a diagnostic switch.
 */
package com.telmeno.naosdk.api;

public abstract class IPrefHelper {

    /**
     * These three key names are only declared here; no method in this class reads them.
     */
    public static final String PREF_AUTO_PDBS_SYNCHRO = "auto_pdbs_synchro";
    public static final String PREF_PDBS_SIZE_OVERLOAD = "pdbs_size_overload";
    public static final String PREF_GEOFENCES_NUMBER_OVERLOAD = "geofences_number_overload";

    /**
     * Each getter takes a fallback argument of its own return type.
     */
    public abstract boolean getPreferenceBool(final String key, final boolean defaultValue);

    public abstract void setPreferenceBool(final String key, final boolean value);

    public abstract int getPreferenceInt(final String key, final int defaultValue);

    public abstract void setPreferenceInt(final String key, final int value);

    public abstract String getPreferenceString(final String key, final String defaultValue);

    public abstract void setPreferenceString(final String key, final String value);

    public abstract double getPreferenceDouble(final String key, final double defaultValue);

    public abstract void setPreferenceDouble(final String key, final double value);

    public abstract long getPreferenceLong(final String key, final long defaultValue);

    public abstract void setPreferenceLong(final String key, final long value);

    public abstract boolean contains(final String key);

    /**
     * Takes two strings, key and field, to address one boolean, unlike the single-key accessors
     * above.
     */
    public abstract boolean getPreferenceBoolForKey(final String key, final String field, final boolean defaultValue);

    public abstract void setPreferenceBoolForKey(final String key, final String field, final boolean value);

    /**
     * Only a setter is declared for this switch; the class has no matching getter.
     */
    public abstract void setAdvancedDiagnosticEnabled(boolean enabled);
}
