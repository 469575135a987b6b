package app.player.engine.source.hls;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

import java.util.List;

/**
 * 播放器当前 HLS 媒体播放列表（由 PlayerActivity 在清单加载后写入）
 */
public class HlsPlaylistState {

    /** 媒体播放列表地址 */
    public static String playlistUrl;

    /** 媒体播放列表的分片 */
    public static List<HlsMediaPlaylist.Segment> segments;
}
