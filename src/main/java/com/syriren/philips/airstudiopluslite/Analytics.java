package com.syriren.philips.airstudiopluslite;

import org.json.JSONObject;

import android.content.Context;

import com.syriren.philips.airstack.ALog;

/**
 * Stand-in for the outside analytics service, which is not rebuilt here: every event is only
 * logged through ALog, nothing is sent anywhere. Safe to call from any thread; keeps no Activity.
 */
public class Analytics {

	private static final Analytics sInstance = new Analytics();

	public static Analytics instance() {
		return sInstance;
	}

	public void initSession(Context context) {
		log("initSession", null, null, null);
	}

	public void pauseSession() {
		log("pauseSession", null, null, null);
	}

	public void resumeSession() {
		log("resumeSession", null, null, null);
	}

	public void postScreenEvent(String screen, String sub, String value) {
		log("screen", screen, sub, value);
	}

	public void postUserActionEvent(String action, String sub, String value) {
		log("userAction", action, sub, value);
	}

	public void postSystemActionEvent(String action, String sub, String value) {
		log("systemAction", action, sub, value);
	}

	public void postSystemInfoEvent(String info, String sub, String value) {
		log("systemInfo", info, sub, value);
	}

	public void postSystemActionAttributesEvent(String action, String sub, JSONObject attributes) {
		log("systemActionAttributes", action, sub, String.valueOf(attributes));
	}

	public void postSmartDeviceEvent() {
		log("smartDevice", null, null, null);
	}

	public void postSystemNetworkEvents() {
		log("systemNetwork", null, null, null);
	}

	private void log(String kind, String name, String sub, String value) {
		ALog.d(ALog.TAG_ANALYTICS, kind + ": " + name + ", " + sub + ", " + value);
	}
}
