package com.syriren.philips.airstack;

import android.graphics.Bitmap;

import java.net.URL;
import java.util.UUID;

public class WebViewSource extends DMRSource {
	//----------------
	// MEMBER VARIABLES
	//----------------
	private URL Target;
	private String ServiceID = null;
	private boolean nowPlay = false;
	private boolean StandbyCapable = false;
	private Bitmap ServiceIcon = null;
	private boolean mStandbyOn = false;
	private boolean callStop = true;

	// -----------------------
	// PUBLIC INTERFACE
	// -----------------------
	private WebViewSource(String serviceID, String name, String iconURLString,
			URL url, boolean nowPlaying, boolean isStandbyCapable,
			boolean callStopAtModeEntry, String id) {
		super(name, iconURLString, id);
		ServiceID = serviceID;
		Target = url;
		StandbyCapable = isStandbyCapable;
		callStop = callStopAtModeEntry;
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
		return Target;
	}

	public Bitmap getServiceIcon() {
		return ServiceIcon;
	}

	@Override
	public String getIconURL() {
		return super.getIconURL();
	}
	
	public void setServiceIcon(Bitmap icon) {
		ServiceIcon = icon;
	}

	public void setStandbyMode(boolean onOrOff) {
		mStandbyOn = onOrOff;
	}

	private boolean getStandbyMode() {
		return mStandbyOn;
	}

	public boolean isNowPlaying() {
		return nowPlay;
	}

	public void setNowPlaying(boolean np) {
		nowPlay = np;
	}

	public boolean isStandbyCapable() {
		return StandbyCapable;
	}

	public boolean shouldCallStop() {
		return callStop;
	}

	public String getServiceID() {
		return ServiceID;
	}

	@Override
	public WebViewSource createCopy() {
		WebViewSource ret = null;
		ret = new WebViewSource(getServiceID(), getName(), getIconURL(),
				getTargetURL(), isNowPlaying(), isStandbyCapable(), shouldCallStop(), this.getID());
		ret.setStandbyMode(getStandbyMode());
		ret.setServiceIcon(getServiceIcon());
		return ret;
	}
}
