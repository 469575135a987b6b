package app.media.m3u8.event;

/**
 * m3u8 下载页：切换到第 position 页
 */
public class PageChangeEvent {

    public int position;

    public PageChangeEvent(int position) {
        this.position = position;
    }
}
