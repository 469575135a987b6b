package app.media.download;

/**
 * 短视频下载结束（成功或失败）的事件
 */
public class DownloadEvent {

    private final boolean success;
    private final String url;

    public DownloadEvent(boolean success, String url) {
        this.success = success;
        this.url = url;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }
}
