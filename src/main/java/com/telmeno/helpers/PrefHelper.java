/*
 * Stores app settings in one private SharedPreferences file through static typed get/put
 * overloads, each of which opens the file via getAppSharedPrefs and writes with a synchronous
 * commit. Doubles are kept as raw long bits, and booleans can take a two-part key joined by plain
 * concatenation. getSecure and putSecure pass strings through NaoContext's cipher and fall back to
 * the raw value when that throws, while encrypt and decrypt here run AES/CBC with this class's own
 * key and IV. The inner PreferenceBridge maps IPrefHelper calls onto these methods for one fixed
 * Context.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telmeno.naosdk.api.IPrefHelper;
import com.telmeno.naosdk.managers.NaoContext;

import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import resources.NotificationStrings;

public class PrefHelper {

    /**
     * Its 16 UTF-8 bytes form the AES-128 key used by both encrypt and decrypt.
     */
    private static String aesKey = "aesEncryptionKey";
    /**
     * Its 16 UTF-8 bytes are the CBC IV, matching the AES block size, and every call uses this
     * same IV.
     */
    private static String aesIv = "encryptionIntVec";

    // Global prefs
    public static final String PREF_USER_ID = "user_id";

    public static final String PREF_SERVICE_NAME = "[naosdk]service_name";

    public static final String PREF_APP_KEY = "[naosdk]logs_app_key";

    public static final String PREF_WAKE_UP_NOTIFIER_NAME = "[naosdk]wake_up_notifier";

    public static final String PREF_BACKGROUND_SCAN_RECEIVER = "background_scan_receiver";

    public static final String PREF_GEOFENCE_METACIRCLE_DATA = "android_geofence_metacircle";

    public static final String PREF_PDB_METACIRCLE_DATA = "android_pdb_metacircle";

    public static final String PREF_INSIDE_GEOFENCE_AREA = "inside_geofence_area";

    public static final String PREF_INSIDE_MONITORING_REGION = "inside_beacon_region";

    /**
     * The default is turned into bits first, so a missing key yields defValue exactly. For
     * example, 1.5 is stored as 0x3FF8000000000000 and decodes back to 1.5. A key written by
     * put(long) is reinterpreted as bits here, not converted as a number.
     */
    public static double get(Context context, String key, double defValue) {
        return Double.longBitsToDouble(getAppSharedPrefs(context).getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    /**
     * SharedPreferences has no double type, and putFloat would lose precision, so the exact bit
     * pattern is stored as a long.
     */
    public static void put(Context context, String key, double value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));
        // commit writes on the calling thread and its success flag is ignored; every setter in
        // this class follows this pattern.
        editor.commit();
    }

    public static int get(Context context, String key, int defValue) {
        return getAppSharedPrefs(context).getInt(key, defValue);
    }

    public static void put(Context context, String key, int value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static long get(Context context, String key, long defValue) {
        return getAppSharedPrefs(context).getLong(key, defValue);
    }

    public static void put(Context context, String key, long value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String get(Context context, String key, String defValue) {
        return getAppSharedPrefs(context).getString(key, defValue);
    }

    public static void put(Context context, String key, String value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The entry name is prefKey and key joined with no separator: "scan" and "On" give "scanOn",
     * the same entry that the single-key get with "scanOn" reads.
     */
    public static boolean get(Context context, String prefKey, String key, boolean defValue) {
        return getAppSharedPrefs(context).getBoolean(prefKey + key, defValue);
    }

    public static void put(Context context, String prefKey, String key, boolean value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putBoolean(prefKey + key, value);
        editor.commit();
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return getAppSharedPrefs(context).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean contains(Context context, String key) {
        return getAppSharedPrefs(context).contains(key);
    }

    /**
     * This reverses encrypt: it Base64-decodes the input, decrypts it with the fixed key and IV,
     * strips the PKCS5 padding and builds the String with the platform default charset. Bad
     * Base64, a padding mismatch or any other exception prints a trace and returns null.
     */
    public static String decrypt(String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes("UTF-8"),
                    "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            return new String(original);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The input is encoded with the platform default charset and padded to a multiple of 16 bytes,
     * so a 5-byte input becomes 16 bytes, that is 24 Base64 characters. Base64.DEFAULT also wraps
     * lines and appends a newline. On any exception, including a null input, this prints a trace
     * and returns null.
     */
    public static String encrypt(String plain) {
        try {
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes("UTF-8"),
                    "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal((plain).getBytes());

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every accessor goes through this method, so all keys share one private file named by the
     * NotificationStrings.prefsFileName resource.
     */
    public static SharedPreferences getAppSharedPrefs(Context context) {
        return context.getSharedPreferences(context.getString(NotificationStrings.prefsFileName), Context.MODE_PRIVATE);
    }

    /**
     * A non-null, non-empty result, including a non-empty defValue returned for a missing key, is
     * passed to NaoContext.decrypt. If that throws, the stored text is returned unchanged, which
     * is how a value saved by putSecure's plain fallback is read back.
     */
    public static String getSecure(Context context, String key, String defValue) {
        SharedPreferences preference = getAppSharedPrefs(context);
        String result = preference.getString(key, defValue);

        if (result != null && !result.isEmpty()) {
            try {
                result = NaoContext.decrypt(result);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static Set<String> getStringSet(Context context, final String key, final Set<String> values) {
        SharedPreferences preference = getAppSharedPrefs(context);
        Set<String> set = preference.getStringSet(key, values);
        return set;
    }

    /**
     * If NaoContext.encrypt throws, the value is stored unencrypted under the same key, so the
     * entry is still written.
     */
    public static void putSecure(Context context, String key, String value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();

        try {
            editor.putString(key, NaoContext.encrypt(value));
        } catch (Exception e) {
            editor.putString(key, value);
        }

        editor.commit();
    }

    public static void putStringSet(Context context, final String key, final Set<String> values) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context).edit();
        editor.putStringSet(key, values).commit();
    }

    /**
     * Each method forwards to the static overload that matches its types, using the Context
     * captured here. Because this is a non-static inner class, creating one needs an enclosing
     * PrefHelper instance, for example new PrefHelper().new PreferenceBridge(ctx).
     */
    public class PreferenceBridge extends IPrefHelper {

        private Context context;

        public PreferenceBridge(Context context) {
            this.context = context;
        }

        @Override
        public boolean contains(String key) {
            return PrefHelper.contains(context, key);
        }

        @Override
        public boolean getPreferenceBool(String key, boolean defValue) {
            return PrefHelper.get(this.context, key, defValue);
        }

        @Override
        public boolean getPreferenceBoolForKey(String prefKey, String key, boolean defValue) {
            return PrefHelper.get(this.context, prefKey, key, defValue);
        }

        @Override
        public double getPreferenceDouble(String key, double defValue) {
            // The double defValue selects the raw-bits overload, so only values written by
            // setPreferenceDouble read back correctly.
            return PrefHelper.get(this.context, key, defValue);
        }

        @Override
        public int getPreferenceInt(String key, int defValue) {
            return PrefHelper.get(this.context, key, defValue);
        }

        @Override
        public long getPreferenceLong(String key, long defValue) {
            return PrefHelper.get(this.context, key, defValue);
        }

        @Override
        public String getPreferenceString(String key, String defValue) {
            return PrefHelper.get(this.context, key, defValue);
        }

        /**
         * This stores nothing; the flag goes straight to Log.setLogDebugLines.
         */
        @Override
        public void setAdvancedDiagnosticEnabled(boolean enabled) {
            Log.setLogDebugLines(enabled);
        }

        @Override
        public void setPreferenceBool(String key, boolean value) {
            PrefHelper.put(this.context, key, value);

        }

        @Override
        public void setPreferenceBoolForKey(String prefKey, String key, boolean value) {
            PrefHelper.put(this.context, prefKey, key, value);
        }

        @Override
        public void setPreferenceDouble(String key, double value) {
            PrefHelper.put(this.context, key, value);
        }

        @Override
        public void setPreferenceInt(String key, int value) {
            PrefHelper.put(this.context, key, value);
        }

        @Override
        public void setPreferenceLong(String key, long value) {
            PrefHelper.put(this.context, key, value);
        }

        @Override
        public void setPreferenceString(String key, String value) {
            PrefHelper.put(this.context, key, value);

        }
    }
}
