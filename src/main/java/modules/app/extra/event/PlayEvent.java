package modules.app.extra.event;

import java.io.File;

/** Play a file the sniffer saved (served by the local server under its name). */
public class PlayEvent {
    private final File source;
    private final String title;

    public PlayEvent(File source, String title) {
        this.source = source;
        this.title = title;
    }

    public File getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }
}
