/*
 * Integer status codes for a location listener: 0 and 1 for OK and NOK, negative values for
 * warnings and errors.
 */
package com.telmeno.models;

public class CNaoLocationListenerStates
{

    public static final int OK = 0;
    public static final int NOK = 1;
    public static final int WARNING = -1;
    public static final int ERROR = -2;
    public static final int WARNING_NO_WIFI = -3;
    public static final int WARNING_NO_BLE = -4;
}
