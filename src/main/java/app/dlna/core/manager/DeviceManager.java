package app.dlna.core.manager;

import app.dlna.core.entity.DeviceItem;
import app.dlna.core.event.DeviceListChangedEvent;

import android.os.Handler;
import android.os.Looper;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * DLNA 设备列表
 */
public class DeviceManager implements RegistryListener {
    private static final DeviceManager INSTANCE = new DeviceManager();

    private final List<DeviceItem> devices = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DeviceItem selectedDevice;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public List<DeviceItem> getDevices() {
        return devices;
    }

    public DeviceItem getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(DeviceItem selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    // 注册表在后台线程回调，列表在主线程改动
    @Override
    public void deviceAdded(Registry registry, Device device) {
        mainHandler.post(() -> {
            devices.add(new DeviceItem(device));
            EventBus.getDefault().post(new DeviceListChangedEvent());
        });
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        mainHandler.post(() -> {
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (devices.get(i).getDevice().getIdentity().equals(device.getIdentity())) {
                    if (devices.get(i) == selectedDevice) selectedDevice = null;
                    devices.remove(i);
                }
            }
            EventBus.getDefault().post(new DeviceListChangedEvent());
        });
    }

    public void destroy() {
        devices.clear();
        selectedDevice = null;
    }
}
