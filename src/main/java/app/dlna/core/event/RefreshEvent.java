package app.dlna.core.event;

/**
 * 请求重新搜索设备
 */
public class RefreshEvent {
}
