// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** A device found on the network. */
public class RemoteDevice extends Device {

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons) {
        super(identity, type, details, icons);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return (RemoteDeviceIdentity) super.getIdentity();
    }
}
