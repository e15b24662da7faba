// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SSDP discovery. One UDP socket (any local port) sends M-SEARCH to the search address and receives
 * the unicast replies and any NOTIFY sent to it, on thread "cling-ssdp". Sending and description
 * fetches run on thread "cling-controlpoint". New devices go to the Registry.
 */
public class ControlPoint {
    /** System property "host:port" that M-SEARCH is sent to. */
    public static final String SEARCH_ADDRESS_PROPERTY = "cling.search.address";
    public static final String DEFAULT_SEARCH_ADDRESS = "239.255.255.250:1900";
    private static final int DEFAULT_MAX_AGE = 1800;

    private final Registry registry;
    private final DatagramSocket socket;
    private final ExecutorService executor;
    /** Description URLs being fetched. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    public ControlPoint(Registry registry) {
        this.registry = registry;
        try {
            // The socket is bound to a free local port and joins no multicast group, unlike Cling,
            // which also listens on the SSDP multicast address, so only replies and NOTIFY
            // messages sent to this port reach the registry.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cling-controlpoint");
                t.setDaemon(true);
                return t;
            }
        });
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "cling-ssdp");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Sends one M-SEARCH (ST ssdp:all) from a background thread; replies arrive asynchronously. */
    public void search() {
        executor.submit(new Runnable() {
            public void run() {
                try {
                    String address = System.getProperty(SEARCH_ADDRESS_PROPERTY, DEFAULT_SEARCH_ADDRESS);
                    int colon = address.lastIndexOf(':');
                    InetAddress host = InetAddress.getByName(address.substring(0, colon));
                    int port = Integer.parseInt(address.substring(colon + 1));
                    String message = "M-SEARCH * HTTP/1.1\r\n"
                            + "HOST: " + address + "\r\n"
                            + "MAN: \"ssdp:discover\"\r\n"
                            + "MX: 3\r\n"
                            + "ST: ssdp:all\r\n"
                            + "\r\n";
                    byte[] data = message.getBytes("US-ASCII");
                    socket.send(new DatagramPacket(data, data.length, host, port));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Closes the socket (ending the receive thread) and stops pending work. */
    public void shutdown() {
        socket.close();
        executor.shutdownNow();
    }

    private void receive() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                handle(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A search reply or NOTIFY: byebye removes, alive refreshes a known device or fetches a new one. */
    private void handle(String message) throws IOException {
        String[] lines = message.split("\r?\n");
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        if (usn == null) {
            return;
        }
        UDN udn = UDN.valueOf(usn.split("::")[0]);
        boolean notify = lines[0].startsWith("NOTIFY");
        if (notify && "ssdp:byebye".equals(headers.get("NTS"))) {
            registry.removeRemoteDevice(udn);
            return;
        }
        boolean alive = notify ? "ssdp:alive".equals(headers.get("NTS")) : lines[0].startsWith("HTTP/") && lines[0].contains(" 200");
        String location = headers.get("LOCATION");
        if (!alive || location == null) {
            return;
        }
        final RemoteDeviceIdentity found = new RemoteDeviceIdentity(udn, maxAge(headers.get("CACHE-CONTROL")), new URL(location));
        if (registry.update(found) || !pending.add(found.getDescriptorURL().toString())) {
            return;
        }
        executor.submit(new Runnable() {
            public void run() {
                try {
                    registry.addRemoteDevice(readDescription(found));
                } catch (Exception e) {
                    registry.discoveryFailed(new RemoteDevice(found, null, null, new Icon[0]), e);
                } finally {
                    pending.remove(found.getDescriptorURL().toString());
                }
            }
        });
    }

    private static int maxAge(String cacheControl) {
        if (cacheControl != null) {
            int i = cacheControl.indexOf("max-age");
            int eq = cacheControl.indexOf('=', i);
            if (i >= 0 && eq > 0) {
                String value = cacheControl.substring(eq + 1).trim();
                int end = 0;
                while (end < value.length() && Character.isDigit(value.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    return Integer.parseInt(value.substring(0, end));
                }
            }
        }
        return DEFAULT_MAX_AGE;
    }

    /** HTTP GET of the description; reads the first device under root. */
    private static RemoteDevice readDescription(RemoteDeviceIdentity found) throws Exception {
        URLConnection connection = found.getDescriptorURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        Element device;
        InputStream in = connection.getInputStream();
        try {
            // Unlike Cling, which also builds the device's services and embedded devices from the
            // description, this stub reads only the first device's type, details and icons.
            device = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "device");
        } finally {
            in.close();
        }
        if (device == null) {
            throw new IOException("no device element in " + found.getDescriptorURL());
        }
        String udn = text(device, "UDN");
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn != null ? UDN.valueOf(udn) : found.getUdn(),
                found.getMaxAgeSeconds(), found.getDescriptorURL());
        List<Icon> icons = new ArrayList<Icon>();
        Element iconList = child(device, "iconList");
        if (iconList != null) {
            for (Node n = iconList.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equals("icon")) {
                    // Only width and URL are kept for an icon; Cling's Icon also carries height,
                    // depth and MIME type.
                    icons.add(new Icon(Integer.parseInt(text((Element) n, "width")), URI.create(text((Element) n, "url"))));
                }
            }
        }
        DeviceDetails details = new DeviceDetails(text(device, "friendlyName"),
                new ManufacturerDetails(text(device, "manufacturer")),
                new ModelDetails(text(device, "modelName"), text(device, "modelNumber")));
        return new RemoteDevice(identity, DeviceType.valueOf(text(device, "deviceType")), details, icons.toArray(new Icon[0]));
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }
}
