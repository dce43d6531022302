package com.telmeno.naosdk.api.external;

import android.app.Notification;
import android.content.Context;

import com.telmeno.helpers.UI.NotificationHelper;

import resources.NotificationStrings;

/**
 * Receives the background coverage events (beacon area and GPS area entry/exit)
 * and supplies the notification shown by the background services.
 */
public abstract class NAOWakeUpNotifier {

	/**
	 * Set through setContext; wakeUpNotification reads it, so it must be set before that call.
	 */
	private Context context;

	public void setContext (Context context) {
		this.context = context;
	}

	public Context getContext () {
		return this.context;
	}

	/**
	 * Called when the device enters a beacon coverage area.
	 */
	public abstract void onEnterBeaconArea ();

	/**
	 * Called when the device leaves a beacon coverage area.
	 */
	public void onExitBeaconArea () {}

	/**
	 * Called when the device has left the beacon coverage and is no longer
	 * inside a geofenced area.
	 */
	public void onExitCoverage() {}


	/**
	 * Called when an OS geofence area is entered.
	 */
	public void onEnterGPSArea() {}

	/**
	 * Called when an OS geofence area is left.
	 */
	public void onExitGPSArea() {}

	/**
	 * Builds the notification shown while the background services run in the foreground,
	 * using the context set with {@link #setContext(Context)}.
	 * @return A Notification or null, in which case the services use a default one.
	 */
	public Notification wakeUpNotification () {
		// Title and text both come from the same string resource. The channel is created on every
		// call, before the notification is built.
		return NotificationHelper.createNotification(context,
				context.getString(NotificationStrings.notificationText),
				this.context.getString(NotificationStrings.notificationText),
				android.R.drawable.ic_dialog_info,
				NotificationHelper.createNotificationChannel(this.context),
				false,
				false,
				false,
				null,
				null);
	}

}
