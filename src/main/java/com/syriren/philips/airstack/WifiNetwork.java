/*
 * Holds a Wi-Fi network's SSID, numeric id, security type code, connection state and WPS flags,
 * and formats them as display text.
 */
package com.syriren.philips.airstack;

public class WifiNetwork {

	public static final int SECURITYTYPE_NONE = 0;
	public static final int SECURITYTYPE_WEP = 1;
	public static final int SECURITYTYPE_WPA = 2;
	public static final int SECURITYTYPE_OTHER = 3;

	private int id;
	private String ssid;
	/**
	 * Never set by the constructor, so it starts at 0, which is SECURITYTYPE_NONE.
	 */
	private int securityType;
	private boolean connected;
	private boolean wpsEnabled;
	private boolean wpsButtonPressed;

	public WifiNetwork(String ssid, int id) {
		wpsEnabled = false;
		wpsButtonPressed = false;
		connected = false;
		this.ssid = ssid;
		this.id = id;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getSecurityType() {
		return securityType;
	}

	public String getSecurityString() {
		// Maps WPA, WEP and NONE to their names; SECURITYTYPE_OTHER and any unlisted code fall
		// through to UNKNOW.
		String ret = "UNKNOW";
		if (securityType == SECURITYTYPE_WPA)
			ret = "WPA";
		else {
			if (securityType == SECURITYTYPE_WEP)
				ret = "WEP";
			else
				if (securityType == SECURITYTYPE_NONE)
					ret = "NONE";
		}
		return ret;
	}

	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getConnectionInfo() {
		return this.connected ? "connected" : "unconnected";
	}

	public boolean isWpsEnabled() {
		// Reports false for open networks regardless of the stored flag.
		return (securityType == SECURITYTYPE_NONE) ? false : this.wpsEnabled;
	}

	public void setWpsEnabled(boolean wpsEnabled) {
		this.wpsEnabled = wpsEnabled;
	}

	public boolean isWpsButtonPressed() {
		return wpsButtonPressed;
	}

	public void setWpsButtonPressed(boolean wpsButtonPressed) {
		this.wpsButtonPressed = wpsButtonPressed;
	}

	public String getCapabilities() {
		// Reads the raw WPS field rather than isWpsEnabled, so an open network with the flag set
		// still shows WPS. For example, WPA with both flags set gives WPA     WPS     BUTTON.
		String capabilities = this.getSecurityString();
		if (this.wpsEnabled)
			capabilities += "     WPS";
		if (this.wpsButtonPressed)
			capabilities += "     BUTTON";
		return capabilities;
	}

	public int getNetworkId() {
		return this.id;
	}

}
