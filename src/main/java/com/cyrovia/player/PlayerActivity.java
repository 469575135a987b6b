package com.cyrovia.player;

import android.content.Intent;
import android.os.Bundle;

import app.main.player.event.CastEvent;
import app.main.player.event.DownloadEvent;
import app.main.player.event.ShareEvent;
import app.video.ui.event.ShareAppEvent;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 播放页：播放 intent 的地址（data，标题 EXTRA_TITLE，备选地址 EXTRA_URLS），状态交给 playerStateChanged
 * （VideoPlayer.STATE_*：-1 出错，1 准备中，2 已准备，3 播放中，4 暂停，5 播放完）；
 * 投屏、下载、分享按钮把当前地址交给订阅者（CastEvent、DownloadEvent、ShareEvent、ShareAppEvent）。
 */
public class PlayerActivity extends RxAppCompatActivity {

    public static final String EXTRA_URLS = "urls";

    public VideoPlayer videoPlayer;
    public String videoUrl;
    public String videoName;
    public List<String> urls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        urls = intent.getStringArrayListExtra(EXTRA_URLS);
        videoUrl = intent.getDataString();
        if (videoUrl == null && urls != null && !urls.isEmpty()) {
            videoUrl = urls.get(0);
        }
        videoName = intent.getStringExtra(Intent.EXTRA_TITLE);
        setTitle(videoName);

        videoPlayer = findViewById(R.id.videoView);
        videoPlayer.setStateListener(this::playerStateChanged);
        videoPlayer.setUrl(videoUrl);
        findViewById(R.id.tv_retry).setOnClickListener(v -> videoPlayer.start());
        findViewById(R.id.castBtn).setOnClickListener(v -> EventBus.getDefault().post(new CastEvent(videoPlayer.getUrl(), videoName)));
        findViewById(R.id.downBtn).setOnClickListener(v -> EventBus.getDefault().post(new DownloadEvent(videoPlayer.getUrl(), videoName)));
        findViewById(R.id.shareBtn).setOnClickListener(v -> EventBus.getDefault().post(new ShareEvent(videoName)));
        findViewById(R.id.shareBtn2).setOnClickListener(v -> EventBus.getDefault().post(new ShareAppEvent()));
        videoPlayer.start();
    }

    /** 播放状态变化，子类处理 */
    public void playerStateChanged(int playerState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
    }
}
