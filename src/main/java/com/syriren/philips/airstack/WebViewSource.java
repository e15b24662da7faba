/*
 * A DMRSource that carries a target URL and a service ID, plus flags for now-playing, standby
 * capability, standby on/off and whether stop is called on mode entry. The public constructor
 * assigns a fresh random UUID. Only createCopy reaches the private constructor with an existing
 * id, so copies keep the original identity.
 */
package com.syriren.philips.airstack;

import android.graphics.Bitmap;

import java.net.URL;
import java.util.UUID;

public class WebViewSource extends DMRSource {
	//----------------
	// MEMBER VARIABLES
	//----------------
	private URL mTarget;
	private String mServiceID = null;
	private boolean mNowPlaying = false;
	private boolean mStandbyCapable = false;
	/**
	 * Not set by any constructor; it stays null until setServiceIcon is called.
	 */
	private Bitmap mServiceIcon = null;
	private boolean mStandbyOn = false;
	private boolean mCallStop = true;

	// -----------------------
	// PUBLIC INTERFACE
	// -----------------------
	private WebViewSource(String serviceID, String name, String iconURLString,
			URL url, boolean nowPlaying, boolean isStandbyCapable,
			boolean callStopAtModeEntry, String id) {
		super(name, iconURLString, id);
		mServiceID = serviceID;
		mTarget = url;
		mStandbyCapable = isStandbyCapable;
		// Exposed through shouldCallStop.
		mCallStop = callStopAtModeEntry;
		setNowPlaying(nowPlaying);
	}

	public WebViewSource(String serviceID, String name, String iconURLString,
			URL url, boolean nowPlaying, boolean isStandbyCapable,
			boolean callStopAtModeEntry) {
		this(serviceID, name, iconURLString,
				url, nowPlaying, isStandbyCapable,
				callStopAtModeEntry, UUID.randomUUID().toString());
	}

	public URL getTargetURL() {
		return mTarget;
	}

	public Bitmap getServiceIcon() {
		return mServiceIcon;
	}

	@Override
	public String getIconURL() {
		return super.getIconURL();
	}
	
	public void setServiceIcon(Bitmap icon) {
		mServiceIcon = icon;
	}

	public void setStandbyMode(boolean onOrOff) {
		mStandbyOn = onOrOff;
	}

	private boolean getStandbyMode() {
		return mStandbyOn;
	}

	public boolean isNowPlaying() {
		return mNowPlaying;
	}

	public void setNowPlaying(boolean np) {
		mNowPlaying = np;
	}

	public boolean isStandbyCapable() {
		return mStandbyCapable;
	}

	public boolean shouldCallStop() {
		return mCallStop;
	}

	public String getServiceID() {
		return mServiceID;
	}

	@Override
	public WebViewSource createCopy() {
		// Standby state and the icon are not constructor parameters, so they are copied by setters
		// after construction. The bitmap and URL are shared by reference, not duplicated.
		WebViewSource ret = new WebViewSource(getServiceID(), getName(), getIconURL(),
				getTargetURL(), isNowPlaying(), isStandbyCapable(), shouldCallStop(), this.getID());
		ret.setStandbyMode(getStandbyMode());
		ret.setServiceIcon(getServiceIcon());
		return ret;
	}
}
