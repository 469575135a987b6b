package app.parse.model;

/**
 * 解析出的一条视频链接：地址、标题、所在页面
 */
public class RankedEntry {
    public String url;
    public String title;
    public String pageUrl;
    public String extra;

    public RankedEntry() {
    }

    public RankedEntry(String url, String title, String pageUrl) {
        this.url = url;
        this.title = title;
        this.pageUrl = pageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
