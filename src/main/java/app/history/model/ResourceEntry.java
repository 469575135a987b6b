package app.history.model;

import com.cyrovia.md5.APP;

public class ResourceEntry {
    public int resId;
    public String text;
    public String label;

    public ResourceEntry(int resId, String label) {
        this.resId = resId;
        this.text = APP.context.getString(resId);
        this.label = label;
    }

    public ResourceEntry(String text, String label) {
        this.text = text;
        this.label = label;
    }
}
