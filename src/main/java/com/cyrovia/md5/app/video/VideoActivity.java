/*
 * Extends the base player screen with EventBus handlers for casting, downloading and sharing, a
 * copy button gated on long-term VIP, and a launch counter that can show a notice.
 * playerStateChanged does three things. For failure states it switches once from the first URL to
 * the second and retries, on the first state 2 it restores a saved position, and on the first
 * state 3 with a known size it sets the screen orientation. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy, so the handlers fire only between those calls.
 */
package com.cyrovia.md5.app.video;

import app.util.IntentUtils;
import app.util.NetworkUtils;
import app.util.ToastUtils;
import app.dlna.core.entity.MediaInfo;
import app.dlna.core.manager.PlayerManager;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.util2.AppUtils;
import app.util2.Constants;
import app.main.player.event.CastEvent;
import app.main.player.event.DownloadEvent;
import app.main.player.event.ShareEvent;
import app.video.cache.config.VideoCacheManager;
import app.video.ui.event.ShareAppEvent;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.dlna.MediaPlayActivity;
import com.cyrovia.player.PlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class VideoActivity extends PlayerActivity {

    public static final String prefKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Set on the first state 2, so the saved position is restored once and not on every later
     * state 2.
     */
    public boolean seekDone;
    public Disposable disposable;
    public boolean orientationSet = false;

    private void clickRetry() {
        // Triggers the retry view's own click handling instead of restarting the player directly.
        findViewById(R.id.tv_retry).performClick();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cast(CastEvent event) {
        // Casting needs Wi-Fi. The URL is passed as both the first and last MediaInfo argument and
        // set on the PlayerManager singleton before MediaPlayActivity starts.
        if (NetworkUtils.isWifiAvailable(this)) {
            MediaInfo option = new MediaInfo(event.url, "", event.title,
                    0, "", "",event.url);
            PlayerManager.getInstance().setMediaInfo(option);
            MediaPlayActivity.startSelf(this);
        } else {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void down(DownloadEvent event) {
        new PlayerLauncher(this).openUrl(event.url, event.name);
    }

    public final void onCopyClick(View view) {
        // Users without long-term VIP get the VIP dialog instead. The copied text is the name, one
        // space, then the URL.
        if (!new VipManager().isLongVip()) {
            new PlayerLauncher(this).showVipDialog(this, true);
        } else {
            // 复制当前名称和地址到剪贴板
            AppUtils.copyToClipboard(videoName + " " + videoUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 注册事件订阅
        EventBus.getDefault().register(this);

        // The counter is read before it is incremented, so the notice can appear only when the
        // stored count is above 17. That means the 19th creation onward (stored 18), and only for
        // non-VIP users while the stored flag is false.
        int launchCount = getPreferences(Context.MODE_PRIVATE).
                getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        Boolean sz = (Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        boolean isVipActive = new VipManager().isVipActive();
        if (!isVipActive && launchCount > 17 && !sz) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // commit writes synchronously, so the next creation reads the updated count.
        getPreferences(Context.MODE_PRIVATE).edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), launchCount + 1).commit();

        findViewById(R.id.copyIv).setOnClickListener(this::onCopyClick);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销事件订阅
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(disposable!=null){
            disposable.dispose();
        }
    }

    public long lastStateTime;

    @Override
    public void playerStateChanged(int playerState) {
        if (playerState == -4 || playerState == -3 || playerState == -1) {
            // 50毫秒内重复的状态忽略
            if (System.currentTimeMillis() - lastStateTime < 50) {
                return;
            }
            // The timestamp is updated only when a state is handled. States at 1000 ms and 1030 ms
            // are 30 ms apart, so the second is dropped; one at 1060 ms is 60 ms after the last
            // handled one and runs.
            lastStateTime = System.currentTimeMillis();

            // 第一个地址无法播放后，重试第二个地址
            if (urls != null && urls.size() > 1 && videoPlayer.getUrl().equals(urls.get(0))) {
                videoPlayer.setUrl(urls.get(1));
                // The retry click is posted 250 ms later on the player view rather than made at
                // once.
                videoPlayer.postDelayed(this::clickRetry, 250);
            } else {
                SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
            }
        } else if (playerState == -2) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (playerState == 2) {
            if (!seekDone) {
                // 读取上次播放位置
                seekDone = true;
                // A position of zero or less leaves playback at its start.
                long currPosition = VideoCacheManager.getInstance().getPosition(videoUrl);
                // 跳转播放位置
                if (currPosition > 0) {
                    videoPlayer.seekTo(currPosition);
                }
            }
        } else if (playerState == 3) {
            int[] videoSize = videoPlayer.getVideoSize();
            // Acts only once, and only when the width is above 1. A 1920 by 1080 video is wider
            // than tall and goes landscape; a square one goes portrait.
            if (!orientationSet && videoSize != null && videoSize.length > 0 && videoSize[0] > 1) {
                orientationSet = true;
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoSize[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + videoSize[1]);
                if (videoSize[0] > videoSize[1]) {
                    // 横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else {
                    // 竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // Runs on every state 3, even after the orientation has already been set.
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void share(ShareEvent event) {
        // Both share handlers build their text from the app name and Constants.textS; this one
        // also inserts the event's title.
        String name = getResources().getString(R.string.app_name);
        IntentUtils.shareContent(this,
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                "" + name,
                StringDecoder.decode(new byte[]{}, new byte[]{}) + event.title + StringDecoder.decode(new byte[]{}, new byte[]{}) + Constants.textS,
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                null
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void share(ShareAppEvent event) {
        String name =getResources().getString(R.string.app_name);
        IntentUtils.shareContent(this,
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                "" + name,
                name + StringDecoder.decode(new byte[]{}, new byte[]{}) + Constants.textS,
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                null
        );
    }
}
