/*
 * Base for network media devices, holding a UUID, friendly name, base URL string and icon bitmap;
 * equality rests on the UUID alone, so two instances for the same device compare equal.
 */
package com.syriren.philips.airstack;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

abstract class AirDevice {
	protected String mUUID;
	protected String mName;
	protected String mBaseURL;

	protected Vector<String> mIconURIs;
	protected Bitmap mIconBitmap;

	public AirDevice() {
		super();
	}

	public AirDevice(String uuid) {
		mUUID = uuid;
	}

	public AirDevice(String friendlyName, String uuid, String basePath,
			String icon) {

		mName = friendlyName;
		mUUID = uuid;
		mBaseURL = basePath;
	}

	@Override
	public boolean equals(Object object) {
		boolean ret = false;

		if (object != null) {
			if (object == this)
				ret = true;
			else if (object instanceof AirDevice) {
				AirDevice otherDevice = (AirDevice) object;
				// Only the other device's UUID is checked for null, so a device with a null UUID
				// equals nothing but itself.
				if (otherDevice.getUUID() != null && otherDevice.getUUID().equals(getUUID()))
					ret = true;
			}
		}

		return ret;
	}

	protected void setName(String friendlyName) {
		mName = friendlyName;
	}

	public String getName() {
		// Callers get an empty string rather than null when no name was set.
		if (mName != null)
			return mName;
		else
			return "";
	}

	protected void setUUID(String uuid) {
		mUUID = uuid;
	}

	public String getUUID() {
		return mUUID;
	}

	protected void setBaseURL(String basePath) {
		mBaseURL = basePath;
	}

	public URL getBaseURL() {
		URL url = null;
		try {
			// The stored string is parsed on every call; a malformed value prints its stack trace
			// and yields null, so callers must check for null.
			url = new URL(mBaseURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	public void downloadIcon() throws MalformedURLException, IOException {

	}

	public Bitmap getIconBitmap() {
		return mIconBitmap;
	}
}
