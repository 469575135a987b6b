// Stand-in for Cling's org.fourthline.cling.model.meta.DeviceDetails.
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.model.meta;

public class DeviceDetails {

    private String friendlyName;

    public String getFriendlyName() {
        return friendlyName;
    }
}
