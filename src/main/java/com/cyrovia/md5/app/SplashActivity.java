/*
 * Decides what happens at launch: it either shows a full-screen splash ad, or runs a one-time
 * initialization step, or waits briefly, and then moves on to HomeActivity. onCreate chooses the
 * path from a few flags. These are an activity-private boolean that defaults to true, a constant
 * switch, the VIP state and a runtime permission. Every path ends in openHome, or in finish when
 * there is no network. The adClicked field is shared between the ad listener, onResume and
 * openHome, so navigation is held back while the user is away on a clicked ad.
 */
package com.cyrovia.md5.app;

import app.rx.lifecycle.RxLifecycleUtils;
import app.util.ApiClient;
import app.util.NetworkUtils;
import app.util.DisplayUtil;
import app.core.FileHelper;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.HomeActivity;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends RxAppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Holds the splash ad view once it loads; it is set in onCreate before any ad request is made.
     */
    public FrameLayout adContainer;
    /**
     * Set true by an ad click; while it is true, openHome does nothing until onResume clears it.
     */
    public boolean adClicked = false;

    /**
     * Static bridges let the anonymous ad listeners reach this activity's members.
     */
    public static void goHome(SplashActivity splashActivity) {
        splashActivity.openHome();
    }

    public static FrameLayout getAdContainer(SplashActivity splashActivity) {
        return splashActivity.adContainer;
    }

    public static boolean setAdClicked(SplashActivity splashActivity, boolean clicked) {
        splashActivity.adClicked = clicked;
        return clicked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // In test mode the activity shows a toast and closes without opening any other screen.
        if (ApiClient.isTestMode()) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            return;
        }
        new FileHelper().scheduleCheck();
        this.adContainer = (FrameLayout) findViewById(R.id.adContent);
        // Defaults to true, so the very first launch takes the init flow instead of the ad path.
        boolean initFlag = getPreferences(0).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        // The ad path needs the constant switch on, no lifetime VIP, and initialization already
        // done on an earlier launch.
        if (Constants.flagB && !new VipManager().isLifetimeVip() && !initFlag) {
            // Initialization runs on its own thread while the ad loads, so the ad request does not
            // wait for it.
            new Thread(() -> initSdkBeforeAd()).start();
            if (APP.isHuawei && !SettingsStore.isFlagSet()) {
                openHome();
                return;
            }
            // A result of 0 is PackageManager.PERMISSION_GRANTED; without the permission no ad is
            // requested.
            if (ContextCompat.checkSelfPermission(this, StringDecoder.decode(new byte[]{}, new byte[]{})) == 0) {
                loadSplashAd2();
            } else {
                openHome();
            }
            return;
        }
        // The init flow runs until it clears the flag; afterwards only a short delay is shown
        if (initFlag) {
            startSplashFlow();
        } else {
            new Thread(() -> initSdkOnLaunch()).start();
            // The home screen opens after a fixed 700 ms, while initialization carries on in the
            // background.
            Observable.timer(700L, TimeUnit.MILLISECONDS).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(tick -> onDelayElapsed(tick));
        }
    }

    private void initSdkBeforeAd() {
        initSdkIfAllowed();
    }

    private void initSdkOnLaunch() {
        initSdkIfAllowed();
    }

    private void onDelayElapsed(Long tick) throws Exception {
        openHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a clicked ad lands here. The flag must be cleared first, or openHome
        // would return early again.
        if (this.adClicked) {
            this.adClicked = false;
            openHome();
        }
    }

    public final void loadSplashAd2() {
        int width = DisplayUtil.getScreenWidth(this);
        int height = DisplayUtil.getScreenHeight(this);
        // The image size is in pixels and the express size is in dp, both for the full screen. The
        // trailing 1800 is the load timeout in milliseconds, after which onTimeout sends the user
        // home.
        TTAdSdk.getAdManager().createAdNative(this).loadSplashAd(new AdSlot.Builder().setCodeId(Constants.textUpperS).setImageAcceptedSize(width, height).setExpressViewAcceptedSize(DisplayUtil.pxToDp(this, width), DisplayUtil.pxToDp(this, height)).setAdLoadType(TTAdLoadType.LOAD).build(), new TTAdNative.SplashAdListener() {
            @Override
            @MainThread
            public void onError(int code, String message) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + code + StringDecoder.decode(new byte[]{}, new byte[]{}) + message + StringDecoder.decode(new byte[]{}, new byte[]{}));
                SplashActivity.goHome(SplashActivity.this);
            }

            @Override
            @MainThread
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + ad + StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (ad == null) {
                    SplashActivity.goHome(SplashActivity.this);
                    return;
                }
                View view = ad.getSplashView();
                // If the view, the container or a live activity is missing, the ad is skipped and
                // home opens at once.
                if (view != null && SplashActivity.getAdContainer(SplashActivity.this) != null && !SplashActivity.this.isFinishing()) {
                    SplashActivity.getAdContainer(SplashActivity.this).removeAllViews();
                    SplashActivity.getAdContainer(SplashActivity.this).addView(view);
                    ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view2, int type) {
                            // A click only sets the flag. A skip or time-over that follows then
                            // finds openHome blocked until the user comes back to onResume.
                            SplashActivity.setAdClicked(SplashActivity.this, true);
                        }

                        @Override
                        public void onAdShow(View view2, int type) {
                        }

                        @Override
                        public void onAdSkip() {
                            SplashActivity.goHome(SplashActivity.this);
                        }

                        @Override
                        public void onAdTimeOver() {
                            SplashActivity.goHome(SplashActivity.this);
                        }
                    });
                } else {
                    SplashActivity.goHome(SplashActivity.this);
                }
            }

            @Override
            @MainThread
            public void onTimeout() {
                SplashActivity.goHome(SplashActivity.this);
            }
        }, 1800);
    }

    public final void openHome() {
        // This guard stops the ad's end callbacks from opening home while the user is away on the
        // clicked ad.
        if (this.adClicked) {
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public final void startSplashFlow() {
        // Without a network the activity just closes, and the flag stays true, so the next launch
        // tries again.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            return;
        }
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // No scheduler is applied, so runInitTask runs on the main thread during subscribe, and
        // completion fires right after it.
        Observable.create(emitter -> runInitTask(emitter)).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(ignored -> {}, throwable -> onInitError(throwable), () -> onInitComplete());
    }

    private void runInitTask(ObservableEmitter emitter) throws Exception {
        initSdkIfAllowed();
        emitter.onComplete();
    }

    /**
     * On failure the flag is not cleared, so the next launch repeats this init flow.
     */
    private void onInitError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        openHome();
    }

    private void onInitComplete() throws Exception {
        // commit writes the value synchronously before navigating, so later launches see false and
        // take the ad or delay path.
        getPreferences(0).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
        openHome();
    }

    public final void initSdkIfAllowed() {
        // This stored boolean defaults to true when absent, so the update runs unless it has been
        // turned off. It is called both from background threads and from the main thread.
        if ((Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), Boolean.TRUE)) {
            new FileHelper().update();
        }
    }
}
