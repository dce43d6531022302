package com.telmeno.models;

/**
 * The connected access point as the cell-id sensor frames it; TextUtils2 holds it.
 */
public class WifiScanInfo extends TextUtils2 {
}
