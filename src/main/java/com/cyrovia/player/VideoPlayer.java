package com.cyrovia.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import app.player.engine.source.hls.HlsPlaylistState;
import app.player.engine.source.hls.PlayerSession;
import app.player.engine.source.hls.ResponseHeaders;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * 播放器控件：ExoPlayer 播放 url，画面画在 TextureView 上，状态交给 StateListener。
 * HLS 播放时把媒体播放列表写入 HlsPlaylistState，网络响应头写入 ResponseHeaders（下载时用）。
 */
public class VideoPlayer extends FrameLayout {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    public interface StateListener {
        void onStateChanged(int state);
    }

    private final TextureView textureView;
    private SimpleExoPlayer player;
    private String url;
    private StateListener stateListener;
    private boolean prepared;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** 从头准备并播放当前 url */
    public void start() {
        release();
        if (TextUtils.isEmpty(url)) {
            notifyState(STATE_ERROR);
            return;
        }
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setTransferListener(new HeaderRecorder());
        player = new SimpleExoPlayer.Builder(getContext())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSourceFactory(getContext(), httpFactory)))
                .build();
        PlayerSession.current = player;
        player.setVideoTextureView(textureView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    notifyState(STATE_PREPARED);
                } else if (state == Player.STATE_ENDED) {
                    notifyState(STATE_COMPLETED);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                notifyState(isPlaying ? STATE_PLAYING : STATE_PAUSED);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                notifyState(STATE_ERROR);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Object manifest = player.getCurrentManifest();
                if (manifest instanceof HlsManifest) {
                    HlsPlaylistState.playlistUrl = ((HlsManifest) manifest).mediaPlaylist.baseUri;
                    HlsPlaylistState.segments = ((HlsManifest) manifest).mediaPlaylist.segments;
                }
            }
        });
        prepared = false;
        notifyState(STATE_PREPARING);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /** 视频的宽、高；还不知道时为 0 */
    public int[] getVideoSize() {
        if (player == null) {
            return new int[]{0, 0};
        }
        VideoSize size = player.getVideoSize();
        return new int[]{size.width, size.height};
    }

    public void release() {
        if (player != null) {
            player.release();
            if (PlayerSession.current == player) {
                PlayerSession.current = null;
            }
            player = null;
        }
    }

    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    /** 记下网络请求的响应头 */
    private static class HeaderRecorder implements TransferListener {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (isNetwork) {
                ResponseHeaders.headers = source.getResponseHeaders();
            }
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    }
}
