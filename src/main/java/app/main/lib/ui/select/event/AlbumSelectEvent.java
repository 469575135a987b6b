package app.main.lib.ui.select.event;

/**
 * 选中的视频相册（SelectMediaActivity 发出，SelectVideoFragment 按相册过滤）
 */
public class AlbumSelectEvent {
    public String albumName;

    public AlbumSelectEvent(String albumName) {
        this.albumName = albumName;
    }
}
