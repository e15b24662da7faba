package com.syriren.philips.airstudiopluslite;

import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON describing this phone and the online speakers, using short keys.
 */
public class DeviceJSON {

	private static final String ORIENTATION = "o";
	private static final String NUMSPEAKERS = "numdevs";
	private static final String DEVICE = "dev";
	private static final String HEIGHT = "h";
	private static final String DENSITY = "den";
	private static final String FWVERSION = "ver";
	private static final String MODEL = "mod";
	private static final String MAC = "mac";
	private static final String WIDTH = "w";
	private static final String NAME = "name";
	private static final String DEVICES = "devs";

	/**
	 * Values are stored as given. With org.json, a null value removes the key rather than storing
	 * null. Returns null on JSONException.
	 */
	public static JSONObject getSmartDeviceJSON(final String density,
			final String width, final String height, final String orientation) {

		JSONObject deviceJSON = null;
		try {
			deviceJSON = new JSONObject();

			// Load the density.
			deviceJSON.put(DENSITY, density);

			// Load the width.
			deviceJSON.put(WIDTH, width);

			// Load the height.
			deviceJSON.put(HEIGHT, height);

			// Load the orientation.
			deviceJSON.put(ORIENTATION, orientation);

		} catch (JSONException je) {
			je.printStackTrace();
			deviceJSON = null;
		}
		return deviceJSON;
	}

	/**
	 * Returns null for a null speaker. The "mac" key holds the speaker's serial number.
	 */
	public static JSONObject getSpeakerJSON(AirDMR speaker) {
		JSONObject dmrJSON = null;

		// Check the DMR.
		if (speaker != null) {

			// Get the name.
			String name = speaker.getName();

			// Get the mac.
			String mac = speaker.getSerialNumber();

			// Get the model.
			String modelName = speaker.getDeviceModel();

			// Get the firmware version.
			String fwVersion = speaker.getFirmwareVersion();

			// Create the object.
			dmrJSON = createSpeakerObject(mac, name, modelName, fwVersion);
		}

		return dmrJSON;
	}

	private static JSONObject createSpeakerObject(final String mac,
			final String name, final String modelName, final String fwVersion) {
		JSONObject dmrJSON = null;

		// Try to create the dmr.
		try {
			dmrJSON = new JSONObject();

			// Load the mac.
			dmrJSON.put(MAC, mac);

			// Load the name.
			dmrJSON.put(NAME, name);

			// Load the Model.
			dmrJSON.put(MODEL, modelName);

			// Load the FW version.
			dmrJSON.put(FWVERSION, fwVersion);

		} catch (JSONException je) {
			dmrJSON = null;
			je.printStackTrace();
		}

		return dmrJSON;
	}

	/**
	 * Example: three online devices give {"numdevs":3}.
	 */
	public static JSONObject getNetworkJSON() {
		Set<AirDMR> dmrs;
		JSONObject networkJSON = null;

		try {
			// Get the network DMRs.
			dmrs = AirController.instance().getOnlineDMRs();

			// Get the number of speakers.
			int speakersOnNetwork = dmrs.size();

			// Create the object.
			networkJSON = new JSONObject();

			// Load the number of speakers.
			networkJSON.put(NUMSPEAKERS, speakersOnNetwork);

		} catch (JSONException je) {
			je.printStackTrace();
			networkJSON = null;
		}

		return networkJSON;
	}

	/**
	 * Adds "dev" to the passed object and changes it in place. A null speaker removes "dev".
	 * Returns null when the input is null or the put fails.
	 */
	public static String getSmartDeviceAndSpeaker(JSONObject smartDevice,
			AirDMR speaker) {
		String json = null;

		// Check the input.
		if (smartDevice != null) {
			try {
				json = smartDevice.put(DEVICE, getSpeakerJSON(speaker))
						.toString();

			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		return json;
	}

	public static String getSmartDeviceAndSpeakersAsString(
			JSONObject smartDevice) {
		String json = null;

		// Create the JSON. It is null for a null device or when gathering the speakers fails.
		JSONObject smartDeviceAndSpeakers = getSmartDeviceAndSpeakersJSON(smartDevice);
		if (smartDeviceAndSpeakers != null) {
			json = smartDeviceAndSpeakers.toString();
		}

		// Check the json.
		if (json != null) {
			try {
				// Compress the string.
				json = compress(json);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				json = null;
			}
		}

		return json;
	}

	/**
	 * Adds "devs" to the passed object in place. Any failure returns null instead of a partial
	 * object.
	 */
	public static JSONObject getSmartDeviceAndSpeakersJSON(
			JSONObject smartDevice) {
		// Check the input.
		if (smartDevice != null) {

			try {
				// Gather all speakers into one JSON array.
				JSONArray speakers = getSpeakersJSON();

				// Append the speakers to the smart device object.
				smartDevice.put(DEVICES, speakers);

			} catch (Exception je) {
				je.printStackTrace();
				smartDevice = null;
			}
		}
		return smartDevice;
	}

	/**
	 * Any exception discards the whole array and returns null.
	 */
	public static JSONArray getSpeakersJSON() {

		JSONArray speakersArray = null;

		// Try to create the object.
		try {

			// Initialize the object.
			speakersArray = new JSONArray();

			// Get all speakers.
			Set<AirDMR> speakers = AirController.instance().getOnlineDMRs();

			// Get the JSON for each speaker.
			for (AirDMR speaker : speakers) {

				JSONObject json = getSpeakerJSON(speaker);

				speakersArray.put(json);
			}
		} catch (Exception e) {
			// Handle the exception.
			e.printStackTrace();
			speakersArray = null;
		}
		return speakersArray;
	}

	public static String compress(String str) throws IOException {
		// Null and empty input are returned unchanged, without a gzip header.
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		// close() writes the gzip trailer, so it must come before the buffer is read.
		gzip.close();
		// ISO-8859-1 maps each gzip byte to one char, so getBytes("ISO-8859-1") gives the bytes back.
		return out.toString("ISO-8859-1");
	}
}
