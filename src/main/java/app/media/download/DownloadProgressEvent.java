package app.media.download;

/**
 * 批量下载进度：共 total 个，已完成 current 个
 */
public class DownloadProgressEvent {

    public int current;
    public int total;

    public DownloadProgressEvent(int total, int current) {
        this.total = total;
        this.current = current;
    }
}
