package app.dlna.core.manager;

import app.dlna.core.entity.DeviceItem;
import app.dlna.core.entity.MediaInfo;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.item.Item;

/**
 * DLNA 投屏的播放控制
 */
public class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();
    private static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");

    private UpnpService upnpService;
    private Item item;
    private MediaInfo mediaInfo;

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    /** 启动 UPnP 服务，设备的增减交给 DeviceManager */
    public void init() {
        if (upnpService == null) {
            upnpService = new UpnpServiceImpl();
            upnpService.getRegistry().addListener(DeviceManager.getInstance());
        }
        searchDevices();
    }

    public void searchDevices() {
        if (upnpService != null) {
            upnpService.getControlPoint().search();
        }
    }

    /** 本地的图片、音频、视频 */
    public void setItem(Item item) {
        this.item = item;
        this.mediaInfo = null;
    }

    /** 网络链接 */
    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
        this.item = null;
    }

    public String getTitle() {
        if (mediaInfo != null) return mediaInfo.title;
        return item != null ? item.getTitle() : null;
    }

    public String getUrl() {
        if (mediaInfo != null) return mediaInfo.url;
        return item != null && item.getFirstResource() != null ? item.getFirstResource().getValue() : null;
    }

    /** 选中设备的 AVTransport 服务；没有设备或服务时为 null */
    private Service transport() {
        DeviceItem device = DeviceManager.getInstance().getSelectedDevice();
        if (upnpService == null || device == null) return null;
        return device.getDevice().findService(AV_TRANSPORT);
    }

    /** 把当前媒体推到选中的设备上播放；没有设备或媒体时返回 false */
    public boolean play() {
        Service service = transport();
        String url = getUrl();
        if (service == null || url == null) return false;
        upnpService.getControlPoint().execute(new SetAVTransportURI(service, url));
        upnpService.getControlPoint().execute(new Play(service));
        return true;
    }

    public void stop() {
        Service service = transport();
        if (service != null) {
            upnpService.getControlPoint().execute(new Stop(service));
        }
    }

    public void release() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }
}
