/*
 * Tests how a device description and its capabilities JSON become a speaker's data. Each test
 * serves files from a map through a local HTTP server, has AirParseDeviceDescription read the
 * description into a fresh AirClingDMR, then checks its flags, services and URLs. Two tests check
 * static helpers for the compressed device JSON and the setup page's addresses.
 */
package com.syriren.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syriren.philips.airstudiopluslite.AppHost;
import com.syriren.philips.airstudiopluslite.DeviceJSON;

/**
 * The rules the speaker list and its services rest on: which description makes a speaker of
 * ours, how the capabilities JSON becomes services, and the setup page's addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerDataRulesTest {

	private AppHost host;
	private HttpServer server;
	private final Map<String, String> files = new HashMap<String, String>();
	/**
	 * The server's address, written into the description, so relative icon and target paths
	 * resolve against it.
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		host = new AppHost(false);
		AirController.instance().start(host.app, false, false, false);
		host.run(100);
		// Port 0 lets the system choose a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String body = files.get(exchange.getRequestURI().getPath());
				byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
				// A missing path gets 404 with length -1, which sends the headers with no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		host.close();
	}

	private String description(boolean ours) {
		// The only difference between ours and not ours is the X_presentationProperties element;
		// both carry an install ID and a capabilities file URL.
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:pns=\"urn:x\"><device>"
				+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>K</friendlyName>"
				+ "<presentationURL>" + base + "/index.html</presentationURL>"
				+ (ours ? "<pns:X_presentationProperties/>" : "")
				+ "<pns:X_capabilitiesFileURL>" + base + "/caps.json</pns:X_capabilitiesFileURL>"
				+ "<pns:X_installID>4711</pns:X_installID><serialNumber>00:11</serialNumber></device></root>";
	}

	private AirClingDMR parse(boolean ours) throws Exception {
		files.put("/dd.xml", description(ours));
		AirClingDMR dmr = new AirClingDMR();
		dmr.setOnline(true);
		new AirParseDeviceDescription().parse(dmr, new URL(base + "/dd.xml"));
		return dmr;
	}

	@Test
	public void capabilitiesBecomeServices() throws Exception {
		// Three modes: one with a relative icon and target, one whose target is no URL, and one
		// with an absolute icon and target, standby on and the stop call turned off.
		files.put("/caps.json", "{\"SoundSettings\":{\"soundSettingsAvailable\":\"0\"},"
				+ "\"DeviceFirmware\":{\"firmwareAvailable\":\"1\"},\"DeviceModes\":["
				+ "{\"name\":\"Radio\",\"id\":\"r\",\"img\":\"img/r.png\",\"target\":\"radio\",\"standby\":\"0\",\"nowPlay\":\"1\"},"
				+ "{\"name\":\"Broken\",\"id\":\"b\",\"img\":\"/b.png\",\"target\":\"http://[bad\",\"standby\":\"0\",\"nowPlay\":\"0\"},"
				+ "{\"name\":\"Off\",\"id\":\"s\",\"img\":\"http://i/s.png\",\"target\":\"http://t/standby\",\"standby\":\"1\",\"nowPlay\":\"0\",\"callStopAtModeEntry\":\"0\"}]}");
		AirClingDMR dmr = parse(true);

		assertTrue(dmr.isPhilipsDMR());
		assertEquals("4711", dmr.getInstallID());
		Vector<DMRSource> sources = dmr.getSourcesAsCopy();
		assertEquals("an entry whose target is no URL is skipped", 2, sources.size());
		// Relative paths such as img/r.png and radio are resolved against base, while the third
		// mode's absolute icon is kept as it is.
		WebViewSource radio = (WebViewSource) sources.get(0);
		assertEquals(base + "/img/r.png", radio.getIconURL());
		assertEquals(base + "/radio", radio.getTargetURL().toString());
		assertEquals("r", radio.getServiceID());
		// Radio has no callStopAtModeEntry, so shouldCallStop is true by default; Off sets it to 0
		// and gets false.
		assertTrue(radio.isNowPlaying() && !radio.isStandbyCapable() && radio.shouldCallStop());
		WebViewSource off = (WebViewSource) sources.get(1);
		assertEquals("http://i/s.png", off.getIconURL());
		assertTrue(off.isStandbyCapable() && !off.shouldCallStop());
		// Radio is the playing source, being the one mode with nowPlay 1.
		assertEquals("Radio", dmr.getPlayingSourceAsCopy().getName());
		assertNull("sound settings off", dmr.getSoundSettingsURL());
		// The now-playing address is base plus /nowplay, although the JSON does not name it.
		assertEquals(base + "/nowplay", dmr.getNowPlayingURL());
		assertTrue("new firmware is told once", dmr.newFirmwareAvailable());
		assertFalse(dmr.newFirmwareAvailable());
		assertEquals(base + "/firmware_start", dmr.getFirmwareUpgradeUrl());

		// A status without DeviceModes changes nothing.
		files.put("/caps.json", "{\"SoundSettings\":{\"soundSettingsAvailable\":\"1\",\"target\":\"/eq\"}}");
		assertFalse(dmr.updateWebSourcesSynchronous(null, 3000));
		assertEquals(2, dmr.getSourcesAsCopy().size());
	}

	@Test
	public void aRendererWithoutOurMarkIsNotOurs() throws Exception {
		files.put("/caps.json", "{\"DeviceModes\":[]}");
		AirClingDMR dmr = parse(false);
		// Without the mark, the install ID in the description is ignored, and even an empty mode
		// list gives no sources.
		assertFalse(dmr.isPhilipsDMR());
		assertNull(dmr.getInstallID());
		assertTrue(dmr.getSourcesAsCopy().isEmpty());
	}

	/** The phone-and-speakers JSON: its compressed string inflates back to it; no phone object gives null. */
	@Test
	public void phoneAndSpeakersJsonCompressed() throws Exception {
		String packed = DeviceJSON.getSmartDeviceAndSpeakersAsString(DeviceJSON.getSmartDeviceJSON("2.0", "1080", "1920", "p"));
		// The compressed bytes travel in a String with one char per byte, so ISO-8859-1 turns it
		// back into the same bytes for GZIPInputStream.
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed.getBytes("ISO-8859-1")));
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) {
			json.write(b);
		}
		// The phone's values keep their order under short keys, followed by an empty devs array.
		assertEquals("{\"den\":\"2.0\",\"w\":\"1080\",\"h\":\"1920\",\"o\":\"p\",\"devs\":[]}", json.toString("UTF-8"));
		assertNull(DeviceJSON.getSmartDeviceAndSpeakersAsString(null));
	}

	@Test
	public void anIconPathWithASpaceLeavesTheUpdateWorking() throws Exception {
		files.put("/caps.json", "{\"DeviceModes\":[{\"name\":\"Off\",\"id\":\"s\",\"img\":\"img/stand by.png\","
				+ "\"target\":\"standby\",\"standby\":\"1\",\"nowPlay\":\"0\"}]}");
		AirClingDMR dmr = parse(true);
		assertTrue("the standby source's icon is fetched again, and fails", dmr.updateWebSourcesSynchronous(null, 3000));
	}

	@Test
	public void aFolderIsFoundInAList() {
		AirMediaContainerObject album = new AirMediaContainerObject("1$4$7", "Album", null, null, null, null,
				AirMediaContainerObject.TYPE_MUSIC_ALBUM, 9);
		Vector<AirMediaObject> list = new Vector<AirMediaObject>();
		list.add(album);
		// Vector.contains and remove both go through equals, so this checks that a container
		// object equals itself.
		assertTrue(list.contains(album));
		assertTrue(list.remove(album));
	}

	@Test
	public void setupPageAddresses() {
		String root = WifiSetupUtils.DEVICE_ROOT_URL;
		// A space in the network name is sent as +, and a null third argument still ends the
		// address with a fixed last field.
		String url = WifiSetupUtils.generateSetupUrl("My Net", 12345, null);
		assertEquals(root + "1=My+Net;19=12345;21=ENG;", url);
		// An upper-cased root still counts, so the exit check ignores case; field 20 set to 1 is
		// an exit, and set to 2 it is a cancel.
		assertTrue(WifiSetupUtils.isInstallExitUrl(root.toUpperCase() + "1=x;20=1;"));
		assertFalse(WifiSetupUtils.isInstallExitUrl(root + "1=x;20=2;"));
		assertTrue(WifiSetupUtils.isInstallCancelUrl(root + "1=x;20=2;"));
		assertFalse("another host is no exit", WifiSetupUtils.isInstallExitUrl("http://example.invalid/x;20=1;"));
		// Every one of 200 draws has to land between 9999 and 65534 inclusive.
		for (int i = 0; i < 200; i++) {
			int id = WifiSetupUtils.generateInstallID();
			assertTrue(id >= 9999 && id <= 65534);
		}
	}
}
