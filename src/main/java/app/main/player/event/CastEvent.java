package app.main.player.event;

/**
 * 播放器：把正在播放的地址投屏到电视
 */
public class CastEvent {

    public String url;
    public String title;

    public CastEvent(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
