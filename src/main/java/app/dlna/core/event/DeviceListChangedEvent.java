package app.dlna.core.event;

/**
 * 设备列表有变化
 */
public class DeviceListChangedEvent {
}
