/*
 * Builds and recognizes setup page URLs for configuring a device over Wi-Fi. generateSetupUrl
 * appends semicolon-terminated key=value pairs for SSID, install ID and language to the root URL.
 * The two is-methods test whether a given URL contains that root, ignoring case, together with the
 * cancel or commit pair.
 */
package com.syriren.philips.airstack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WifiSetupUtils {

	private static final int MIN_ID = 9999;
	public static final String SEPARATOR = ";";
	public static final String SSID = "1=";
	public static final String INSTALL_ID = "19=";
	public static final String LANGUAGE_KEY = "21=";
	public static final String COMMIT_INSTALL_SUFFIX = "20=1";
	public static final String CANCEL_INSTALL_SUFFIX = "20=2";
	public static final String DEFAULT_LANGUAGE = "ENG";
	/** The speaker's setup page; the system property airstack.setup.url replaces the address. */
	public static final String DEVICE_ROOT_URL = System.getProperty("airstack.setup.url",
			"http://192.168.1.1:8889/Passphrase.html$");

	public static int generateInstallID() {

		// Math.random lies in [0,1), so the result ranges from 9999 to 65534; for example, 0.5
		// gives 27768 + 9999 = 37767.
		double rand = Math.random() * (65535 - MIN_ID);
		return ((int) rand) + MIN_ID;
	}

	public static String generateSetupUrl(String ssid, int installID,
			String language) {
		String setupUrl = DEVICE_ROOT_URL;

		if (language == null || language.equals("")) {
			language = WifiSetupUtils.DEFAULT_LANGUAGE;
		}

		// For ssid My Net, id 12345 and no language, this yields the root followed by
		// 1=My+Net;19=12345;21=ENG; and the language value is appended without encoding.
		setupUrl += WifiSetupUtils.SSID + formatSsid(ssid)
				+ WifiSetupUtils.SEPARATOR;
		setupUrl += WifiSetupUtils.INSTALL_ID + installID
				+ WifiSetupUtils.SEPARATOR;
		setupUrl += WifiSetupUtils.LANGUAGE_KEY + (language)
				+ WifiSetupUtils.SEPARATOR;
		ALog.d("WIFISetup", "SetupUrl: " + setupUrl + ", installID:" + installID);
		return setupUrl;
	}

	public static boolean isInstallCancelUrl(String url) {
		boolean ret = false;
		// The root is matched ignoring case, but the suffix is matched exactly.
		String root = DEVICE_ROOT_URL.toLowerCase(Locale.getDefault());
		if (url.toLowerCase(Locale.getDefault()).contains(root)
				&& url.contains(CANCEL_INSTALL_SUFFIX)) {
			ret = true;
			ALog.d("WIFISetup", "ExitUrl: commit install");
		}
		return ret;
	}
	
	public static boolean isInstallExitUrl(String url) {
		boolean ret = false;
		String root = DEVICE_ROOT_URL.toLowerCase(Locale.getDefault());
		if (url.toLowerCase(Locale.getDefault()).contains(root)
				&& url.contains(COMMIT_INSTALL_SUFFIX)) {
			ret = true;
			ALog.d("WIFISetup", "ExitUrl: commit install");
		}
		return ret;
	}

	private static String formatSsid(String ssid) {
		String formatedSsid = "";
		// A null SSID becomes an empty value. UTF-8 is a charset every Java runtime must support,
		// so the catch does not run in practice.
		if (ssid == null) {
			formatedSsid = "";
		} else {
			try {
				formatedSsid = URLEncoder.encode(ssid, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return formatedSsid;
	}
}
