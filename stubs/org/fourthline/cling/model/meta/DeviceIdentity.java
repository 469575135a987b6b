// Stand-in for Cling's org.fourthline.cling.model.meta.DeviceIdentity.
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.model.meta;

public class DeviceIdentity {
}
