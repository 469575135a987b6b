// Stand-in for Cling's org.fourthline.cling.model.meta.Device (a DLNA renderer).
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

public class Device {

    private DeviceIdentity identity;
    private DeviceDetails details;

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /** The holder carries no services. */
    public Service findService(UDAServiceType type) {
        return null;
    }
}
