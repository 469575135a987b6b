package app.main.core.event.parse;

import java.util.ArrayList;

/** The links a parse dialog sniffed from a page, with the page's title. */
public class ParseResultEvent {
    public ArrayList<String> urls;
    public String title;

    public ParseResultEvent(ArrayList<String> urls, String title) {
        this.urls = urls;
        this.title = title;
    }
}
