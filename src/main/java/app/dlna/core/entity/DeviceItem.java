package app.dlna.core.entity;

import org.fourthline.cling.model.meta.Device;

/**
 * 搜索到的一个 DLNA 设备
 */
public class DeviceItem {
    private final Device device;

    public DeviceItem(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
