package app.lib.web.request;

import android.webkit.WebResourceRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tells the media requests a page makes (seen in WebViewClient.shouldInterceptRequest) from the others. */
public class RequestUtils {
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "m3u8", "flv", "ts", "mov", "webm", "mkv", "avi", "3gp", "m4v");
    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "wma");

    public static String getUrl(WebResourceRequest request) {
        return request.getUrl().toString();
    }

    private static String extension(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        if (path == null || path.lastIndexOf('.') < 0) {
            return "";
        }
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isRangeRequest(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) {
            return false;
        }
        for (String name : headers.keySet()) {
            if ("range".equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request for a video file or stream playlist (by its extension); unless strict, also a
     * ranged request (how players fetch media) of a file with no extension.
     */
    public static boolean isVideoRequest(WebResourceRequest request, boolean strict) {
        String ext = extension(request);
        if (VIDEO_TYPES.contains(ext)) {
            return true;
        }
        return !strict && ext.isEmpty() && isRangeRequest(request);
    }

    /** A request for a video or audio file, or a ranged request (how players fetch media). */
    public static boolean isMediaRequest(WebResourceRequest request) {
        String ext = extension(request);
        return VIDEO_TYPES.contains(ext) || AUDIO_TYPES.contains(ext) || isRangeRequest(request);
    }
}
