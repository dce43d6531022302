package com.telmeno.naosdk.managers;

/**
 * Default settings handed to the core at creation.
 */
public class ServiceDefaults {
    public static class DefaultManager {
    }
}
