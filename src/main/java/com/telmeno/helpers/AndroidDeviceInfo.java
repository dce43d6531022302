/*
 * Collects device details for DeviceInfo: the sanitized model, the last four characters of a
 * device identifier, the http.agent property, the OS release and the package name. getIMEI() picks
 * the identifier by API level and permission, and falls back to a fixed default when it can't read
 * one.
 */
package com.telmeno.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.TMOBILETYPE;

import permissions.PermissionChecker;

/**
 * Lint is silenced because READ_PHONE_STATE is checked at runtime through PermissionChecker before
 * getDeviceId() is called.
 */
@SuppressLint("MissingPermission")
public class AndroidDeviceInfo extends DeviceInfo {
    public AndroidDeviceInfo(TMOBILETYPE mobileType, String deviceName, String deviceIMEI, String httpAgent, String osVersion, String packageName) {
        super(mobileType, deviceName, deviceIMEI, httpAgent, osVersion, packageName);
    }

    public static AndroidDeviceInfo get(Context context) {
        final String IMEI = getIMEI(context);
        // Each character outside A-Z, a-z and 0-9 becomes a dash, e.g. "Pixel 7 Pro" becomes
        // "Pixel-7-Pro".
        final String MODEL = android.os.Build.MODEL.replaceAll("[^A-Za-z0-9]", "-");
        // Only the last four characters go to the deviceIMEI argument, e.g. "abcd1234" gives
        // "1234".
        String Length = IMEI.substring(IMEI.length() - 4);
        final String PARENTNODEID = System.getProperty("http.agent");
        // No separator is added, e.g. release "13" gives "Android13".
        final String OSVersion = "Android" + android.os.Build.VERSION.RELEASE;
        Log.alwaysWarn(AndroidDeviceInfo.class.getName(),"Device model : \"" + MODEL + "\"");
        return new AndroidDeviceInfo(TMOBILETYPE.MOBILE_ANDROID, MODEL, Length, PARENTNODEID, OSVersion, context.getApplicationContext().getPackageName());
    }

    public static String getIMEI(Context context) {
        String stringIMEI = "000000000000000";
        try {
            if (context == null) {
                Log.alwaysWarn(AndroidDeviceInfo.class.getName(),"AndroidDeviceInfo: Context null: defaulting fullIMEI to " + stringIMEI);
            } else {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    //This class provides access to information about the telephony services on the device. Applications can use the methods in this class to determine telephony services and states, as well as to access some types of subscriber information. Applications can also register a listener to receive notification of telephony state changes.
                    TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = mTelephonyManager.getDeviceId();
                    // Ids shorter than four characters are rejected and the default is kept, so
                    // the substring in get() has four characters to take.
                    if (deviceId != null && deviceId.length() >= 4) {
                        stringIMEI = deviceId;
                    } else {
                        Log.restricted(AndroidDeviceInfo.class.getName(),"IMEI could not be fetched; defaulting to  " + stringIMEI);
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    stringIMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            stringIMEI = "000000000000000";
            Log.alwaysError(AndroidDeviceInfo.class.getName(),"AndroidDeviceInfo: issue getting IMEI. Set to: " + stringIMEI);
        }
        return stringIMEI;
    }


}
