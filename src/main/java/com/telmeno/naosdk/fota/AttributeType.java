/*
 * Value types of beacon attributes; getValueAsByteArray maps each one to its byte length.
 */
package com.telmeno.naosdk.fota;

public enum AttributeType {
    INT8,
    UINT8,
    UINT16,
    UINT24,
    UINT32,
    STRING128
}
