package app.dlna.core.entity;

/**
 * 要投屏的网络媒体（链接）
 */
public class MediaInfo {
    public final String id;
    public final String parentId;
    public final String title;
    public final long size;
    public final String creator;
    public final String mimeType;
    public final String url;

    public MediaInfo(String id, String parentId, String title, long size, String creator, String mimeType, String url) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.size = size;
        this.creator = creator;
        this.mimeType = mimeType;
        this.url = url;
    }
}
