package app.player.engine.source.hls;

import com.google.android.exoplayer2.Player;

/**
 * 当前正在播放的播放器（PlayerActivity 创建时写入，销毁时清空）
 */
public class PlayerSession {

    public static Player current;
}
