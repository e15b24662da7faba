// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.types;

/** Device type; getType() is the type token, e.g. "MediaRenderer" of urn:schemas-upnp-org:device:MediaRenderer:1. */
public class DeviceType {
    private final String value;
    private final String type;

    public DeviceType(String value, String type) {
        this.value = value;
        this.type = type;
    }

    /** Parses "urn:<domain>:device:<type>:<version>"; any other text is taken whole as the type. */
    public static DeviceType valueOf(String s) {
        s = s.trim();
        String[] parts = s.split(":");
        if (parts.length == 5 && parts[0].equals("urn") && parts[2].equals("device")) {
            return new DeviceType(s, parts[3]);
        }
        return new DeviceType(s, s);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }
}
