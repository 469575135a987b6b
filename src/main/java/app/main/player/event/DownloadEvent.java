package app.main.player.event;

/**
 * 播放器：下载正在播放的地址
 */
public class DownloadEvent {

    public String url;
    public String name;

    public DownloadEvent(String url, String name) {
        this.url = url;
        this.name = name;
    }
}
