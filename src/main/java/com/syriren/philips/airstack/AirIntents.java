package com.syriren.philips.airstack;

import android.content.Intent;

/**
 * Intent action names and filter flags. Device actions are the device UUID followed by an ACTION_
 * name, so each device broadcasts its own action strings.
 */
public class AirIntents {
	/**
	 * DMS flags use bits 20 to 23 and DMR flags use bits 1 to 14, so both sets can be OR'd into
	 * one int. New flags must avoid bits that are already taken.
	 */
	public static final int FILTER_CTL_DMS_ADDED = (1 << 20);
	public static final int FILTER_DMS_UPDATED = (1 << 21);
	public static final int FILTER_DMS_OFFLINE = (1 << 22);
	public static final int FILTER_DMS_ONLINE = (1 << 23);

	public static final int FILTER_CTL_DMR_ADDED = (1 << 1);
	public static final int FILTER_DMR_UPDATED = (1 << 2);
	public static final int FILTER_DMR_OFFLINE = (1 << 3);
	public static final int FILTER_DMR_ONLINE = (1 << 4);
	public static final int FILTER_DMR_ICON_UPDATED = (1 << 5);
	public static final int FILTER_DMR_SOURCES_UPDATED = (1 << 6); // Changed
																	// when
																	// webview
																	// sources
																	// (PW)
																	// updated
	public static final int FILTER_DMR_PLAYING = (1 << 7); // DMR playing
															// callback
	public static final int FILTER_DMR_STOPPED = (1 << 8); // DMR stopped
															// callback
	public static final int FILTER_DMR_PAUSED = (1 << 9); // DMR paused callback
	public static final int FILTER_DMR_VOLUME = (1 << 10); // When volume
															// updated and so
															// forth
	public static final int FILTER_DMR_MUTE = (1 << 11); // When muting status
															// updated
	public static final int FILTER_DMR_PLAYBACK_ASYNC_ERROR = (1 << 12); // When
																			// an
																			// async
																			// playback
																			// error
																			// occurs
	public static final int FILTER_DMR_QUEUE_ASYNC_ERROR = (1 << 13); // When a
																		// queue
																		// update
																		// fails
	public static final int FILTER_DMR_QUEUE_UPDATED = (1 << 14); // When the
																	// queue
																	// status
																	// has
																	// changed

	public static final String ACTION_VIEW_DMR_CHANGED = "VIEW_DMR_CHANGED";

	// Generic static messages
	public static final String UUID = "UUID"; // The rest of them are enumerated
												// off AirDevice.getUUID() +
												// generic message below
												// (ACTION...)
	public static final String ACTION_CTL_DMR_LIST_CHANGED = "DMR_LIST_CHANGED";
	public static final String ACTION_CTL_DMS_LIST_CHANGED = "DMS_LIST_CHANGED";

	// Device specific actions
	// -> DMR
	public static final String ACTION_DMR_UPDATED = "DMR_UPDATED";
	public static final String ACTION_DMR_OFFLINE = "DMR_OFFLINE";
	public static final String ACTION_DMR_ONLINE = "DMR_ONLINE";
	public static final String ACTION_DEVICE_ICON_UPDATED = "DEVICE_ICON_UPDATED";
	public static final String ACTION_DMR_SOURCES_UPDATED = "DMR_SOURCES_UPDATED"; // Changed
																					// when
																					// webview
																					// sources
																					// (PW)
																					// updated
	public static final String ACTION_DMR_MEDIA_PLAYING = "DMR_MEDIA_PLAYING";
	public static final String ACTION_DMR_MEDIA_STOPPED = "DMR_MEDIA_STOPPED";
	public static final String ACTION_DMR_MEDIA_PAUSED = "DMR_MEDIA_PAUSED";
	public static final String ACTION_DMR_VOLUME_CHANGED = "DMR_VOLUME_CHANGED";
	public static final String ACTION_DMR_MUTE_CHANGED = "DMR_MUTE_CHANGED";
	public static final String ACTION_DMR_PLAYBACK_ASYNC_ERROR = "DMR_PLAYBACK_ERROR";
	public static final String ACTION_DMR_QUEUE_ASYNC_ERROR = "DMR_QUEUE_ERROR";
	public static final String ACTION_DMR_QUEUE_UPDATED = "DMR_QUEUE_UPDATED";

	// -> DMS
	public static final String ACTION_DMS_UPDATED = "DMS_UPDATED";
	public static final String ACTION_DMS_OFFLINE = "DMS_OFFLINE";
	public static final String ACTION_DMS_ONLINE = "DMS_ONLINE";

	// General actions (Such as wifi connected etc);
	public static final String ACTION_WIFI_CONNECTED = "WIFI_CONNECTED";
	public static final String ACTION_WIFI_NOT_CONNECTED = "WIFI_NOT_CONNECTED";

	/**
	 * Checks whether the intent carries the given controller action (one of
	 * the ACTION_XXX members of this class).
	 * 
	 * @param intent
	 * @param action
	 * @return
	 */
	public static boolean isControllerActionInIntent(Intent intent,
			String action) {
		// Compares the action exactly, so a device action (one with a UUID prefix) never matches a
		// bare ACTION_ constant here.
		return intent.getAction().equals(action);
	}

	/**
	 * Checks whether the intent carries the given device action (one of the
	 * ACTION_XXX members of this class) for the device named in its UUID extra.
	 * 
	 * @param intent
	 * @param action
	 * @return
	 */
	public static boolean isDeviceActionInIntent(Intent intent, String action) {
		// The UUID extra is required; without it this returns false. Example: with UUID "abc" and
		// action DMR_ONLINE, only an intent action of "abcDMR_ONLINE" matches.
		String deviceUUID = intent.getStringExtra(UUID);

		return (deviceUUID != null && intent.getAction().equals(
				deviceUUID + action));
	}

	/**
	 * Controller actions are global and take no UUID prefix.
	 */
	public static String createControllerAction(String action) {
		return action;
	}

	/**
	 * Plain concatenation with no separator. isDeviceActionInIntent rebuilds the action in exactly
	 * this form to match it.
	 */
	public static String createDeviceAction(String uuid, String action) {
		return uuid + action;
	}

	/**
	 * The action is sent as given, so a device action must already be built with
	 * createDeviceAction. The UUID also goes into the extra so receivers can check the action with
	 * isDeviceActionInIntent.
	 */
	public static void broadcastAction(String action, String uuid) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra(AirIntents.UUID, uuid);

		AirController.instance().getApp().sendBroadcast(intent);
	}
}
