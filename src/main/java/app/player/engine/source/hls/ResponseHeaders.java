package app.player.engine.source.hls;

import java.util.List;
import java.util.Map;

/**
 * 播放器最近一次 HTTP 响应的头（PlayerActivity 的数据源写入）
 */
public class ResponseHeaders {

    public static Map<String, List<String>> headers;
}
