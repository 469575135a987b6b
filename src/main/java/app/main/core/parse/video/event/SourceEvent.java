package app.main.core.parse.video.event;

/** The body of a list request a batch page intercepted. */
public class SourceEvent {
    public String content;
}
