/*
 * Stand-in for the network speaker the app drives: a UPnP MediaRenderer that answers SSDP searches
 * and serves its own device description, capabilities / device-status JSON, icons, web pages
 * (services, now playing, sound settings, firmware upgrade, standby) and the Wi-Fi setup page
 * Passphrase.html$... . It listens on 127.0.0.1 only and answers from the state the app changes.
 * Not part of the app; used by tests and local runs.
 */
package com.syriren.philips.speaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInSpeaker {

	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	private static final String SERVER = "Linux/1.0 UPnP/1.0 StandInSpeaker/1.0";
	private static final String PASSPHRASE = "/Passphrase.html$";
	/** How long the speaker takes to join the home network after setup. */
	private static final long JOIN_DELAY_MS = 3000;
	private static final String STANDBY_ID = "standby";
	// id, name, target of each service (DeviceModes entry); the last one is the standby mode
	private static final String[][] SERVICES = {
		{"radio", "Internet Radio", "/radio"},
		{"music", "Music Service", "/music"},
		{"bluetooth", "Bluetooth", "/bluetooth"},
		{"aux", "AUX", "/aux"},
		{STANDBY_ID, "Standby", "/standby"}};

	private final String mFriendlyName;
	private final String mUdn;
	private final int mHttpPort;
	private final int mSsdpPort;
	private final int mMaxAge = Integer.getInteger("speaker.ssdp.maxage", 30);
	private final boolean mLog = Boolean.getBoolean("speaker.log");

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private DatagramSocket mSocket;
	private Timer mAnnouncer;
	private String mBase;
	private final Set<SocketAddress> mSearchers = new LinkedHashSet<SocketAddress>();

	// state the app changes
	private String mPlayingServiceId = null;
	private boolean mStandby = false;
	private int mInstallId = 0;
	private String mJoinedNetwork = null;
	private boolean mFirmwareAvailable = false;
	private String mSoundSettingsTarget = "/soundsettings";

	public StandInSpeaker(String friendlyName, String udn) {
		this(friendlyName, udn, Integer.getInteger("speaker.http.port", 18889), Integer.getInteger("speaker.ssdp.port", 11900));
	}

	/** udn is "uuid:...". A port of 0 takes a free port. */
	public StandInSpeaker(String friendlyName, String udn, int httpPort, int ssdpPort) {
		mFriendlyName = friendlyName;
		mUdn = udn;
		mHttpPort = httpPort;
		mSsdpPort = ssdpPort;
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mServer = HttpServer.create(new InetSocketAddress(loopback, mHttpPort), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handleHttp(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mSocket = new DatagramSocket(new InetSocketAddress(loopback, mSsdpPort));
		mServer.start();
		Thread ssdp = new Thread(new Runnable() {
			@Override
			public void run() {
				receiveSsdp();
			}
		}, "StandInSpeaker-ssdp");
		ssdp.setDaemon(true);
		ssdp.start();
		// While it is on it announces itself again, well before its max-age runs out.
		long period = mMaxAge * 1000L / 3;
		mAnnouncer = new Timer("StandInSpeaker-alive", true);
		mAnnouncer.schedule(new TimerTask() {
			@Override
			public void run() {
				alive();
			}
		}, period, period);
	}

	public void stop() {
		mAnnouncer.cancel();
		byebye();
		mSocket.close();
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public String getUdn() {
		return mUdn;
	}

	public String getDescriptionUrl() {
		return mBase + "/description.xml";
	}

	public int getHttpPort() {
		return mServer.getAddress().getPort();
	}

	public int getSsdpPort() {
		return mSocket.getLocalPort();
	}

	public synchronized String getPlayingServiceId() {
		return mPlayingServiceId;
	}

	public synchronized boolean isStandby() {
		return mStandby;
	}

	public synchronized int getInstallId() {
		return mInstallId;
	}

	public synchronized String getJoinedNetwork() {
		return mJoinedNetwork;
	}

	public synchronized boolean isFirmwareAvailable() {
		return mFirmwareAvailable;
	}

	public synchronized void setFirmwareAvailable(boolean available) {
		mFirmwareAvailable = available;
	}

	/** The sound settings target its JSON gives, appended by the app to the speaker's address. */
	public synchronized void setSoundSettingsTarget(String target) {
		mSoundSettingsTarget = target;
	}

	// ---------------- SSDP

	/** Sends NOTIFY ssdp:alive to every searcher seen so far. */
	public void alive() {
		notifySearchers("ssdp:alive", "LOCATION: " + getDescriptionUrl() + "\r\n" + "CACHE-CONTROL: max-age=" + mMaxAge + "\r\n");
	}

	/** Sends NOTIFY ssdp:byebye to every searcher seen so far. */
	public void byebye() {
		notifySearchers("ssdp:byebye", "");
	}

	/**
	 * NOTIFY goes by unicast only to addresses that sent a matching M-SEARCH, though its HOST
	 * header names the multicast group; a UPnP device multicasts its announcements to that group,
	 * so any listening control point hears them, and sends one per root device, UDN and device
	 * type, where this sends just one with the device type as NT.
	 */
	private void notifySearchers(String nts, String extraHeaders) {
		String message = "NOTIFY * HTTP/1.1\r\n"
				+ "HOST: 239.255.255.250:1900\r\n"
				+ extraHeaders
				+ "NT: " + DEVICE_TYPE + "\r\n"
				+ "NTS: " + nts + "\r\n"
				+ "SERVER: " + SERVER + "\r\n"
				+ "USN: " + mUdn + "::" + DEVICE_TYPE + "\r\n"
				+ "\r\n";
		List<SocketAddress> searchers;
		synchronized (mSearchers) {
			searchers = new ArrayList<SocketAddress>(mSearchers);
		}
		for (SocketAddress searcher : searchers) {
			send(message, searcher);
		}
	}

	private void receiveSsdp() {
		byte[] buffer = new byte[8192];
		while (!mSocket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				mSocket.receive(packet);
			} catch (IOException e) {
				return; // socket closed by stop()
			}
			String message = new String(packet.getData(), 0, packet.getLength(), java.nio.charset.StandardCharsets.UTF_8);
			log("SSDP from " + packet.getSocketAddress() + ": " + message.split("\r?\n")[0]);
			if (!message.startsWith("M-SEARCH")) {
				continue;
			}
			String st = header(message, "ST");
			String usn;
			// One reply answers each matching search, and ssdp:all is answered only with the
			// device type; a UPnP device answers ssdp:all once each for root device, UDN, device
			// type and service, and first waits a random delay up to the MX header, which this
			// ignores.
			if ("ssdp:all".equals(st) || DEVICE_TYPE.equals(st)) {
				st = DEVICE_TYPE;
				usn = mUdn + "::" + DEVICE_TYPE;
			} else if ("upnp:rootdevice".equals(st)) {
				usn = mUdn + "::upnp:rootdevice";
			} else if (mUdn.equals(st)) {
				usn = mUdn;
			} else {
				continue;
			}
			synchronized (mSearchers) {
				mSearchers.add(packet.getSocketAddress());
			}
			send("HTTP/1.1 200 OK\r\n"
					+ "CACHE-CONTROL: max-age=" + mMaxAge + "\r\n"
					+ "EXT:\r\n"
					+ "LOCATION: " + getDescriptionUrl() + "\r\n"
					+ "SERVER: " + SERVER + "\r\n"
					+ "ST: " + st + "\r\n"
					+ "USN: " + usn + "\r\n"
					+ "\r\n", packet.getSocketAddress());
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private void send(String message, SocketAddress to) {
		byte[] data = message.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		try {
			mSocket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			log("SSDP send to " + to + " failed: " + e);
		}
	}

	// ---------------- HTTP

	private void handleHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.startsWith(PASSPHRASE)) {
			handlePassphrase(exchange, path);
			return;
		}
		if (path.equals("/description.xml")) {
			reply(exchange, 200, "text/xml; charset=\"utf-8\"", description());
		} else if (path.equals("/capabilities.json") || path.equals("/status.json")) {
			reply(exchange, 200, "application/json", status());
		} else if (path.equals("/icon.png")) {
			reply(exchange, 200, "image/png", png(new Color(30, 90, 200)));
		} else if (path.startsWith("/img/") && path.endsWith(".png") && serviceIndex(path.substring(5, path.length() - 4)) >= 0) {
			reply(exchange, 200, "image/png", png(Color.getHSBColor(serviceIndex(path.substring(5, path.length() - 4)) / 5f, 0.7f, 0.9f)));
		} else if (path.equals("/index.html")) {
			StringBuilder links = new StringBuilder();
			for (String[] service : SERVICES) {
				links.append("<li><a href=\"").append(service[2]).append("\">").append(service[1]).append("</a></li>");
			}
			html(exchange, mFriendlyName, "<ul>" + links + "<li><a href=\"/nowplay\">Now playing</a></li>"
					+ "<li><a href=\"/soundsettings\">Sound settings</a></li></ul>");
		} else if (path.equals("/nowplay")) {
			html(exchange, "Now playing", nowPlaying());
		} else if (path.equals("/soundsettings")) {
			html(exchange, "Sound settings", "<p>Sound settings of " + esc(mFriendlyName) + "</p>");
		} else if (path.equals("/firmware_start")) {
			setFirmwareAvailable(false);
			html(exchange, "Firmware upgrade", "<p>Firmware upgrade started</p>");
		} else if (path.equals("/standby")) {
			synchronized (this) {
				mStandby = true;
				mPlayingServiceId = null;
			}
			html(exchange, "Standby", "<p>Standby</p>");
		} else if (serviceByTarget(path) != null) {
			String[] service = serviceByTarget(path);
			synchronized (this) {
				mStandby = false;
				mPlayingServiceId = service[0];
			}
			html(exchange, service[1], "<p>" + service[1] + "</p>" + nowPlaying() + "<p><a href=\"philips://remote/action=quit\">Quit</a></p>");
		} else {
			reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
		}
	}

	/**
	 * path is /Passphrase.html$1=ssid;19=id;21=lang; with maybe 20=1; (commit, password as ?pw=
	 * query or pw=...; pair) or 20=2; (cancel) after it.
	 */
	private void handlePassphrase(HttpExchange exchange, String path) throws IOException {
		String ssid = "";
		String id = null;
		String action = null;
		for (String pair : path.substring(PASSPHRASE.length()).split(";")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq);
			String value = pair.substring(eq + 1);
			if (key.equals("1")) {
				ssid = URLDecoder.decode(value, "UTF-8");
			} else if (key.equals("19")) {
				id = value;
			} else if (key.equals("20")) {
				action = value;
			}
		}
		if ("1".equals(action)) {
			synchronized (this) {
				mInstallId = Integer.parseInt(id);
				mJoinedNetwork = ssid;
			}
			html(exchange, "Setup", "<p>The speaker joins " + esc(ssid) + "</p>");
			exchange.close();
			// It leaves its setup network now and, once on the home network, announces itself
			// again, so the app reads the description with the new install id.
			byebye();
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					alive();
				}
			}, JOIN_DELAY_MS);
		} else if ("2".equals(action)) {
			html(exchange, "Setup", "<p>Setup cancelled</p>");
		} else {
			String root = path.replace("&", "&amp;");
			html(exchange, "Setup", "<p>Password of " + esc(ssid) + "</p>"
					+ "<form method=\"get\" action=\"" + root + "20=1;\">"
					+ "<input type=\"password\" name=\"pw\"> <input type=\"submit\" value=\"OK\"></form>"
					+ "<p><a href=\"" + root + "20=2;\">Cancel</a></p>");
		}
	}

	private byte[] description() throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:pns=\"urn:stand-in:pns\">\n"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
				+ "<device>\n"
				+ "<deviceType>" + DEVICE_TYPE + "</deviceType>\n"
				+ "<friendlyName>" + esc(mFriendlyName) + "</friendlyName>\n"
				+ "<manufacturer>StandIn</manufacturer>\n"
				+ "<modelName>Speaker</modelName>\n"
				+ "<modelNumber>1</modelNumber>\n"
				+ "<serialNumber>00:11:22:33:44:55</serialNumber>\n"
				+ "<UDN>" + esc(mUdn) + "</UDN>\n"
				+ "<presentationURL>" + mBase + "/index.html</presentationURL>\n"
				+ "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height>"
				+ "<depth>24</depth><url>icon.png</url></icon></iconList>\n"
				+ "<pns:X_presentationProperties></pns:X_presentationProperties>\n"
				+ "<pns:X_capabilitiesFileURL>" + mBase + "/capabilities.json</pns:X_capabilitiesFileURL>\n"
				+ "<pns:X_deviceStatusURL>" + mBase + "/status.json</pns:X_deviceStatusURL>\n"
				+ "<pns:X_installID>" + getInstallId() + "</pns:X_installID>\n"
				+ "<pns:X_firmwareString>1.0.0</pns:X_firmwareString>\n"
				+ "</device>\n"
				+ "</root>\n";
		return xml.getBytes("UTF-8");
	}

	/** Capabilities and device status share this JSON. */
	private synchronized byte[] status() throws IOException {
		StringBuilder json = new StringBuilder();
		json.append("{\"SoundSettings\":{\"soundSettingsAvailable\":\"1\",\"target\":\"").append(mSoundSettingsTarget).append("\"},\n");
		json.append("\"DeviceFirmware\":{\"firmwareAvailable\":\"").append(mFirmwareAvailable ? "1" : "0").append("\"},\n");
		json.append("\"DeviceModes\":[");
		for (int i = 0; i < SERVICES.length; i++) {
			String[] service = SERVICES[i];
			json.append(i == 0 ? "\n" : ",\n");
			json.append("{\"name\":\"").append(service[1])
					.append("\",\"id\":\"").append(service[0])
					.append("\",\"img\":\"/img/").append(service[0]).append(".png")
					.append("\",\"target\":\"").append(service[2])
					.append("\",\"standby\":\"").append(service[0].equals(STANDBY_ID) ? "1" : "0")
					.append("\",\"nowPlay\":\"").append(service[0].equals(mPlayingServiceId) ? "1" : "0")
					.append("\",\"callStopAtModeEntry\":\"1\"}");
		}
		json.append("]}\n");
		return json.toString().getBytes("UTF-8");
	}

	private synchronized String nowPlaying() {
		if (mStandby) {
			return "<p>Standby</p>";
		}
		String[] service = mPlayingServiceId == null ? null : SERVICES[serviceIndex(mPlayingServiceId)];
		return service == null ? "<p>Nothing is playing</p>" : "<p>Now playing: " + service[1] + "</p>";
	}

	private static int serviceIndex(String id) {
		for (int i = 0; i < SERVICES.length; i++) {
			if (SERVICES[i][0].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static String[] serviceByTarget(String path) {
		for (String[] service : SERVICES) {
			if (service[2].equals(path) && !service[0].equals(STANDBY_ID)) {
				return service;
			}
		}
		return null;
	}

	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void html(HttpExchange exchange, String title, String body) throws IOException {
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n"
				+ "<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
		reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void log(String message) {
		if (mLog) {
			System.err.println("StandInSpeaker: " + message);
		}
	}
}
