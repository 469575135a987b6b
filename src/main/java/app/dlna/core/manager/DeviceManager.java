package app.dlna.core.manager;

/**
 * DLNA 设备列表
 */
public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void destroy() {
    }
}
