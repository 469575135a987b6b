// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDeviceIdentity.
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private URL descriptorURL;

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
