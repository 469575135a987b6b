package app.main.core.module.m3u8.event;

/** A download changed state (DownM3u8Service posts 1 when one ends). */
public class DownStateEvent {
    public int state;

    public DownStateEvent(int state) {
        this.state = state;
    }
}
