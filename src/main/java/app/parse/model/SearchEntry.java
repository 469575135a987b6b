package app.parse.model;

/**
 * 待解析的页面记录
 */
public class SearchEntry {
    public String text;
    public String key;
    public int size;
}
