package app.video.cache.config;

/**
 * Stand-in for the video caching-proxy library (not available): it keeps the configuration
 * that APP hands it; no proxy runs.
 */
public class VideoCacheManager {
    private static final VideoCacheManager INSTANCE = new VideoCacheManager();
    private VideoCacheConfig config;

    public static VideoCacheManager getInstance() {
        return INSTANCE;
    }

    public void init(VideoCacheConfig config) {
        this.config = config;
        if (config.cacheEnabled && config.cacheDir != null) {
            config.cacheDir.mkdirs();
        }
    }

    /**
     * Saved playback position of a url, in ms: the stand-in keeps none, so always 0.
     */
    public long getPosition(String url) {
        return 0;
    }
}
