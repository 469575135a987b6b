package app.tools.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从 ffmpeg 输出日志读取媒体信息
 */
public class MediaInfo {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?");

    /**
     * 日志里 "Duration: HH:MM:SS.xx" 的时长 (毫秒)，没有时返回 -1
     */
    public static int parseDuration(String ffmpegOutput) {
        if (ffmpegOutput == null) {
            return -1;
        }
        Matcher m = DURATION.matcher(ffmpegOutput);
        if (!m.find()) {
            return -1;
        }
        String frac = m.group(4) == null ? "0" : (m.group(4) + "00").substring(0, 3);
        return ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(frac);
    }
}
