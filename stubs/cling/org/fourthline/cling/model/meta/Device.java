// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** A UPnP device as read from its description (not generic here; callers use it raw). */
public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon[] icons;

    protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icons = icons;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    /** The friendly name, or the UDN while the description is unknown. */
    public String getDisplayString() {
        if (details != null && details.getFriendlyName() != null) {
            return details.getFriendlyName();
        }
        return String.valueOf(identity.getUdn());
    }
}
