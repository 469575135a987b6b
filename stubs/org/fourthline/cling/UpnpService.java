// Stand-in for Cling's org.fourthline.cling.UpnpService (the UPnP stack the DLNA screens use).
// Plain stand-in: no device is found.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface UpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();

    void shutdown();
}
