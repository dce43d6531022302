package com.telmeno.naosdk.api.external;

/**
 * Entry point for handing over a {@link NAOTrackingListener}.
 */
public abstract class NAOTrackingRegistry {
	/**
	 * Accepts a tracking listener; no registration is performed.
	 *
	 * @param listener
	 *            an object implementing NAOTrackingListener
	 */
	public static void registerTrackingListener(NAOTrackingListener listener) {
	}
}
