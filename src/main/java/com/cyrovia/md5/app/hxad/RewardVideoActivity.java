/*
 * A rewarded-video screen. initData loads the stored points count and requests a reward ad, and
 * each cached ad is shown with a listener that calls award when the reward arrives. If a reward
 * source came with the starting intent, award submits the reward through FileOpener and closes the
 * screen; otherwise it raises a points counter kept in SharedPreferences. initView reads
 * rewardSource set by handleIntent, and initData writes to pointsText found by initView. The
 * screen also registers on the event bus, so a posted RewardEvent triggers award too.
 */
package com.cyrovia.md5.app.hxad;

import app.banner.AdLoader;
import app.banner.RewardAdListener;
import app.main.core.util.ad.RewardEvent;
import app.main.core.util.ad.RewardInteractionListener;
import app.core.StringDecoder;
import app.main.file.FileOpener;
import app.prompt.BasePresenter;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 激励视频
 */
public class RewardVideoActivity extends BaseMvpActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String rewardId;
    public String rewardSource;
    public TextView pointsText;
    /**
     * Starts from AdLoader.getStoredCount and is incremented by grantReward, which writes it back
     * to SharedPreferences.
     */
    public int rewardCount;

    /**
     * Created in initListener and passed to every loadRewardVideo call, both in initData and on
     * each button press.
     */
    public RewardAdListener rewardListener;

    public ViewGroup adContainer;

    /**
     * Click handler for loadBtn. The View argument is unused, and each press requests a new reward
     * video with the shared listener.
     */
    private void loadAd(View view) {
        new AdLoader(this).loadRewardVideo(this,rewardListener);
    }

    /**
     * Runs on the main thread when an event is posted, and is also called directly with null from
     * onRewardArrived. The event is never read, so null is accepted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void award(RewardEvent event) {
        // A non-empty rewardSource means the screen was opened to unlock something: the reward is
        // submitted and the daily count grows. Otherwise points accrue.
        if (!TextUtils.isEmpty(rewardSource)) {
            submitReward();
            AdLoader.incrementDailyCount();
        } else {
            grantReward();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Reads from getIntent() rather than the intent parameter, so both fields come from the
        // intent that started the activity.
        rewardId = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        rewardSource = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        loadRewardCount();
        new AdLoader(this).loadRewardVideo(this,rewardListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reward_video;
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        pointsText = (TextView) this.findViewById(R.id.jifenTv);
        adContainer = (ViewGroup) this.findViewById(R.id.adFl);
        if (!TextUtils.isEmpty(rewardSource)) {
            // Subtracts today's count from 2 for the toast. For example, with n = 1 the message
            // ends in 1.
            int n = AdLoader.getTodayCount();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + (2 - n));
        }
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void initListener() {
        rewardListener = new RewardAdListener() {

            @Override
            public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
                if (rewardVideoAd != null) {
                    // The listener is attached before the ad is shown. onRewardArrived ignores its
                    // boolean, int and Bundle arguments, so every arrival counts as a reward.
                    rewardVideoAd.setRewardAdInteractionListener(new RewardInteractionListener() {
                        @Override
                        public void onRewardArrived(boolean b, int i, Bundle bundle) {
                            award(null);
                        }
                    });
                    rewardVideoAd.showRewardVideoAd(RewardVideoActivity.this);
                }
            }
        };
        this.findViewById(R.id.loadBtn).setOnClickListener(RewardVideoActivity.this::loadAd);

    }


    /**
     * Increments the in-memory count, commits it synchronously to a private preferences file, then
     * updates the label. Any exception is printed and swallowed, and an exception after the
     * increment leaves the count raised in memory only.
     */
    public final void grantReward() {
        try {
            rewardCount++;
            SharedPreferences countSP = getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Activity.MODE_PRIVATE);
            countSP.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), rewardCount).commit();
            pointsText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + rewardCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rewardId is concatenated onto an empty string, so a null id reaches FileOpener as the text
     * "null". The activity finishes right after the call.
     */
    public final void submitReward() {
        FileOpener.open(APP.context, "" + rewardId, rewardSource);
        finish();
    }

    public final void loadRewardCount() {
        // Writes pointsText immediately, so this must run after initView has found the view.
        rewardCount = AdLoader.getStoredCount();
        pointsText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + rewardCount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }
}
