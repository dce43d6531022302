package com.telmeno.naosdk.api;

/**
 * Configuration payload the core may pass to a sensor proxy.
 */
public class SensorConfigParam {
}
