package app.video.cache.config;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the video caching-proxy library's configuration (library not available):
 * holds the settings that APP makes.
 */
public class VideoCacheConfig {
    boolean cacheEnabled;
    int port;
    File cacheDir;
    int maxFileSize;
    boolean requireValidDir;

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCacheDir(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setRequireValidDir(boolean requireValidDir) {
        this.requireValidDir = requireValidDir;
    }
}
