// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** A device hosted by this app. This replacement never creates one; the type exists for the listener callbacks. */
public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons) {
        super(identity, type, details, icons);
    }
}
