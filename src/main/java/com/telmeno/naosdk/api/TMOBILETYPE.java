/*
 * Mobile platform kind; MOBILE_ANDROID is its only constant.
 */
package com.telmeno.naosdk.api;

public enum TMOBILETYPE {
    MOBILE_ANDROID
}
