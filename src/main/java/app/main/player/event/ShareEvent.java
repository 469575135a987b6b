package app.main.player.event;

/**
 * 播放器：分享正在播放的视频
 */
public class ShareEvent {

    public String title;

    public ShareEvent(String title) {
        this.title = title;
    }
}
