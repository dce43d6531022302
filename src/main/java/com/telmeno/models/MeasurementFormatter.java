/*
 * Base type for measurement records, with a shared helper that formats a double as zero-padded
 * fixed-point text.
 */
package com.telmeno.models;

public abstract class MeasurementFormatter {

    public static String formatDouble(double value, boolean appendSignedSign, int intPartLength, int decimalPartlength)
    {
        String dbgStr = "";
        if (appendSignedSign || (value < 0))
            dbgStr = dbgStr + ((value < 0) ? "-" : "+");
        value = Math.abs(value);

        int intPart = (int)value;
        // Rounds half up on the scaled fraction and carries into the integer part. For example,
        // 2.999 with two decimals and width 3 gives 003.00, and -3.14159 gives -003.14.
        double decimalPart = (value - intPart) * Math.pow(10.0, decimalPartlength);
        int decimalRounded = (int)(decimalPart + 0.5);
        if (decimalRounded >= Math.pow(10.0, decimalPartlength)) {
            intPart++;
            decimalRounded = 0;
        }

        return dbgStr + String.format("%0" + intPartLength + "d.%0" + decimalPartlength + "d", (int)intPart, decimalRounded);
    }

}
