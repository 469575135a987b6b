package app.video.ui.event;

/**
 * 播放器：分享本应用
 */
public class ShareAppEvent {
}
