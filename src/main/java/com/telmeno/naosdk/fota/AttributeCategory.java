/*
 * Whether a beacon attribute is a stored parameter or a command.
 */
package com.telmeno.naosdk.fota;

public enum AttributeCategory {
    PARAMETER,
    COMMAND
}
