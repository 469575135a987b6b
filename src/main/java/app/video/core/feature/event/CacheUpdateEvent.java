package app.video.core.feature.event;

/**
 * 深度解析：已找到的视频地址数量变化
 */
public class CacheUpdateEvent {

    public int count;

    public CacheUpdateEvent(int count) {
        this.count = count;
    }
}
