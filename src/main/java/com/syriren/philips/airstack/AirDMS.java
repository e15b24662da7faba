package com.syriren.philips.airstack;

import android.content.IntentFilter;

/**
 * A media server device. mIsOnline starts false and changes only through setOnline.
 */
public class AirDMS extends AirDevice implements AirDMSActions {
	// Is this (discoverable) device online?
	protected boolean mIsOnline = false;

	public AirDMS() {
		super();
	}

	public AirDMS(String uuid) {
		super(uuid);
	}

	public AirDMS(String name, String uuid, String baseURL, String iconURI) {
		super(name, uuid, baseURL, iconURI);
	}

	/**
	 * Generates an expected intent filter from a flag
	 * 
	 * @param flag
	 * @return
	 */
	public IntentFilter getActionsFilter(int flag) {
		// Each action is prefixed with this device's UUID by createDeviceAction, so the filter
		// matches only broadcasts for this DMS. Flags may be OR'd together. A flag with none of
		// the three DMS bits gives a filter with no actions.
		IntentFilter filter = new IntentFilter();

		// We're filtering anything that's for us.
		if ((flag & AirIntents.FILTER_DMS_UPDATED) != 0)
			filter.addAction(AirIntents.createDeviceAction(getUUID(),
					AirIntents.ACTION_DMS_UPDATED));

		if ((flag & AirIntents.FILTER_DMS_OFFLINE) != 0)
			filter.addAction(AirIntents.createDeviceAction(getUUID(),
					AirIntents.ACTION_DMS_OFFLINE));

		if ((flag & AirIntents.FILTER_DMS_ONLINE) != 0)
			filter.addAction(AirIntents.createDeviceAction(getUUID(),
					AirIntents.ACTION_DMS_ONLINE));

		return filter;
	}

	/**
	 * Checks if a DMS is discoverable on the network
	 * 
	 * @return
	 */
	public boolean isOnline() {
		return mIsOnline;
	}

	/**
	 * Sets the device online or not.
	 * 
	 * @param online
	 */
	public void setOnline(boolean online) {
		mIsOnline = online;
	}

	public boolean browseSynchronous(String path, AirDMSBrowseListener listener, int position, int count,
			long checkInterval) {
		return false;
	}

	public boolean browse(String path, AirDMSBrowseListener listener) {
		return false;
	}

	public boolean browse(String path, AirDMSBrowseListener listener, int position, int count) {
		return false;
	}
}
