// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDN;

/** Identity of a device seen on the network: its UDN, description URL (SSDP LOCATION) and max-age. */
public class RemoteDeviceIdentity extends DeviceIdentity {
    private final int maxAgeSeconds;
    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL) {
        super(udn);
        this.maxAgeSeconds = maxAgeSeconds;
        this.descriptorURL = descriptorURL;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
