/*
 * Wraps android.util.Log behind one static switch that starts off and is changed only by
 * setLoggingEnabled. While the switch is off, e and d build no string and write nothing. While it
 * is on, each message gets the calling thread's name appended and goes to the platform log under
 * the caller's tag. The TAG_ constants are the tag strings callers pass in.
 */
package com.syriren.philips.airstack;

import android.util.Log;

public class ALog {
	/**
	 * Shared by every caller in the process. AirClingController's constructor copies it from
	 * AirController.isLoggingEnabled(), so messages sent before that point are dropped unless
	 * setLoggingEnabled ran earlier.
	 */
	private static boolean logEnabled = false;

	public static final String TAG_FRAGMENT = "Fragment";

	public static final String TAG_MEDIA_STORE = "MediaStore";

	public static final String TAG_TWONKY = "Access";

	public static final String TAG_NAVIGATE = "Navigate";

	public static final String TAG_TWONKYBROWSE = "Browse";

	public static final String TAG_TWONKYSOURCE = "Source";

	public static final String TAG_BREADCRUMB = "BreadCrumb";

	public static final String TAG_SELECTFRAG = "SelectFrag";

	public static final String TAG_SETUP = "WIFISetup";

	public static final String TAG_BACKSTACK = "BackStack";

	public static final String TAG_BROWSEFRAGMENT = "BrowseFragments";

	public static final String TAG_WEBVIEW = "WebView";

	public static final String TAG_QUEUE = "Queue";

	public static final String TAG_SOURCEFRAG = "SourceFrag";

	public static final String TAG_NOTIFICATION = "AirNotification";

	public static final String TAG_ANALYTICS = "Analytics";

	public static final String TAG_DEBUG = "Debug";

	public static final String TAG_WIFI = "AirWIFI";

	public static final String TAG_SERVICE = "Service";

	public static final String TAG_BROWSE_LOCAL = "BrowseLocal";

	public static final String TAG_BROWSE_NETWORK = "BrowseNetwork";

	public static final String TAG_ACTIVITY = "Activitie";

	public static final String TAG_CLING = "Cling";

	public static final String TAG_PLAYER = "Player";

	public static final String TAG_EQUALIZER = "Equalizer";

	public static void e(String tag, String msg) {
		if (logEnabled) {
			StringBuffer buf = new StringBuffer();
			buf.append(msg);
			// For example, msg "scan" logged on the main thread is written as "scan :main".
			buf.append(" :" + Thread.currentThread().getName());
			Log.e(tag, buf.toString());
		}
	}

	public static void d(String tag, String msg) {
		if (logEnabled) {
			StringBuffer buf = new StringBuffer();
			buf.append(msg);
			buf.append(" :" + Thread.currentThread().getName());
			Log.d(tag, buf.toString());
		}
	}

	public static void setLoggingEnabled(boolean enabled) {
		logEnabled = enabled;
	}

}
