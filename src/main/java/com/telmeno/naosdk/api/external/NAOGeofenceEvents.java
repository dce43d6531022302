package com.telmeno.naosdk.api.external;

/**
 * Declares no members; it only serves as a shared abstract type.
 */
public abstract class NAOGeofenceEvents {
}
