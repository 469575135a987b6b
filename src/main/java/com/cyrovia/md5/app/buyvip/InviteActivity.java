/*
 * Shows the device identifier and, when a remote config value allows it, the user's invite
 * statistics from the server, with a button to redeem invites. initData gates the flow. It may
 * first warn about a recent query, then calls loadInviteInfo. The success path of loadInviteInfo
 * stores the query time, fills the text, toggles the redeem button and, at nine or more invitees,
 * calls checkVipStatus. checkVipStatus compares a server end time with the local VIP state, then
 * either asks the user through showConsumeDialog or reports the days left through
 * showRemainingDays. consumeInvite posts a redeem request and reloads the statistics on code 200.
 */
package com.cyrovia.md5.app.buyvip;

import app.ads.VipManager;
import app.core.StringDecoder;
import app.dialog.StartupReporter;
import app.dialog.TokenCache;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DeviceUtil;
import app.util.HttpUtil;
import app.util.PackageUtil;
import app.util.ToastUtils;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no presenter: each network call is built inline as an Observable, bound to this activity
 * through RxLifecycleUtils and handled by an anonymous BasePresenter.
 */
public class InviteActivity extends BaseMvpActivity {
    public TextView uuidText;
    public TextView inviteInfoText;
    public Button consumeButton;

    @Override
    public void initListener() {
        findViewById(R.id.uuidTv).setOnClickListener(this::onUuidClick);
        findViewById(R.id.shareBtn).setOnClickListener(this::onShareClick);
        findViewById(R.id.consumeBtn).setOnClickListener(this::onConsumeClick);
    }
    
    /**
     * 点击UUID复制到剪贴板
     */
    private void onUuidClick(View view) {
        // Copies the bare device identifier, without the prefix that initData puts in front of it
        // in uuidText.
        String uuid = DeviceUtil.getDeviceId(this);
        AppUtils.copyToClipboard(uuid);
    }

    /**
     * 点击分享按钮，跳转到ShareActivity
     */
    private void onShareClick(View view) {
        startActivity(ShareActivity.class);
    }

    /**
     * 点击消耗按钮，执行消耗邀请操作
     */
    private void onConsumeClick(View view) {
        consumeInvite();
    }

    @Override
    public void initView() {
        uuidText = findViewById(R.id.uuidTv);
        inviteInfoText = findViewById(R.id.inviteInfoTv);
        consumeButton = findViewById(R.id.consumeBtn);
    }

    @Override
    public app.prompt.BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_invite;
    }

    public boolean isFeatureEnabled() {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initData() {
        uuidText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + DeviceUtil.getDeviceId(this));
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // On first run the key is absent, so the default 0 makes the gap below huge and no toast
        // appears; onSuccess in loadInviteInfo writes this value after each reply.
        long lastQueryTime = prefs.getLong(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        long currentTime = System.currentTimeMillis();
        // 120000 ms is two minutes. The toast only informs: the code still goes on to the config
        // check and may load again.
        if (currentTime - lastQueryTime < 120000) {
            // 距上次查询不到 120 秒时提示用户
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        // Invite statistics load only when this config value matches the expected string; any
        // other value hides the invite layout instead.
        String inviteHide = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(inviteHide)) {
            loadInviteInfo();
        } else {
            findViewById(R.id.inviteLl).setVisibility(View.GONE);
        }
    }

    public final void loadInviteInfo() {
        // Posts a form holding the device id, a manifest meta-data value and the version code,
        // then emits the parsed reply.
        Observable.<JSONObject>create(emitter -> {
            try {
                Map<String, String> payload = new HashMap<>();
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), DeviceUtil.getDeviceId(APP.context));
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})));
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + AppUtils.getVersionCode(APP.context));
                String jsonString = HttpUtil.postForm(Constants.baseUrl + StringDecoder.decode(new byte[]{}, new byte[]{}), payload);
                JSONObject json = new JSONObject(jsonString);
                emitter.onNext(json);
                emitter.onComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                emitter.onNext(new JSONObject());
                emitter.onComplete();
            }
        })
            .compose(RxLifecycleUtils.bindAutoTransformer(this))
            .subscribe(new BasePresenter<JSONObject>(this, true) {
            @Override
            public void onSuccess(JSONObject json) {
                // 记录查询邀请信息的时间
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                // commit writes synchronously. The time is stored even for the empty object from a
                // parse failure, so the two-minute warning in initData follows any reply.
                prefs.edit().putLong(StringDecoder.decode(new byte[]{}, new byte[]{}), System.currentTimeMillis()).commit();
                // 从 JSONObject 中获取数据
                int inviterCount = json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                int inviteeCount = json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                int monitorCount = json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // 根据数据更新 UI
                String template;
                // With no inviters the redeem button keeps whatever state it already had.
                if (0 == inviterCount) {
                    template = StringDecoder.decode(new byte[]{}, new byte[]{});
                    inviteInfoText.setText(template);
                } else {
                    template = StringDecoder.decode(new byte[]{}, new byte[]{});
                    // Arguments are passed as inviter, monitor, invitee, which differs from the
                    // read order above; the template's placeholders must follow this order.
                    inviteInfoText.setText(String.format(template, inviterCount, monitorCount, inviteeCount));
                    // Example: a monitorCount of 8 disables redeeming, and 9 or more enables it.
                    if (monitorCount >= 9) {
                        // 达到9个，启用领取按钮
                        consumeButton.setEnabled(true);
                    } else {
                        // 不足9个，禁用领取按钮
                        consumeButton.setEnabled(false);
                    }

                    // inviteeCount is tested apart from monitorCount, so the VIP check can run
                    // while the redeem button is disabled.
                    if (inviteeCount >= 9) {
                        checkVipStatus();
                    }
                }
            }
        });
    }

    /**
     * 查询服务端信息，根据返回的时间处理VIP
     */
    public final void checkVipStatus() {
        Observable.<JSONObject>create(emitter -> {
            JSONObject serverInfo = new StartupReporter().fetchServerInfo();
            emitter.onNext(serverInfo);
            emitter.onComplete();
        }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new BasePresenter<JSONObject>(this, true) {
                    @Override
                    public void onSuccess(JSONObject serverInfo) {
                        // A missing key yields 0, which matches neither branch below, so nothing
                        // happens.
                        long serverTimeMillis = serverInfo.optLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        if (serverTimeMillis > System.currentTimeMillis()) {
                            // The dialog appears only when local VIP is active, the cached token
                            // is not valid and the local VIP end time is later than the server
                            // time. Otherwise the server reply is saved and shown as days left.
                            if (new VipManager().isVipActive() && !new TokenCache().isTokenValid() && new VipManager().getVipEndTime() > serverTimeMillis) {
                                showConsumeDialog(serverInfo);
                            } else {
                                showRemainingDays(serverInfo, serverTimeMillis);
                            }
                        } else if (serverTimeMillis > 0) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                        // 其他情况不处理
                    }
                });
    }

    /**
     * 保存服务端信息并显示剩余天数
     */
    public final void showRemainingDays(JSONObject serverInfo, long serverTimeMillis) {
        new TokenCache().saveAsync("", serverInfo);
        // Integer division truncates and the +1 below rounds up. With 1.5 days left, 129600000 /
        // 86400000 = 1, shown as 2; with ten hours left the result is 0, shown as 1.
        long endDay = (serverTimeMillis - System.currentTimeMillis()) / 86400000L;
        String expireText = StringDecoder.decode(new byte[]{}, new byte[]{}) + (endDay + 1) + StringDecoder.decode(new byte[]{}, new byte[]{});
        ToastUtils.showShort(expireText);
    }

    /**
     * 显示消费对话框
     */
    public final void showConsumeDialog(JSONObject serverInfo) {
        // The positive button has no listener, so it only closes the dialog and nothing is saved.
        // The negative button saves the reply and shows the days left.
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onNegativeClick(serverInfo, dialog, which))
                .show();
    }

    private void onNegativeClick(JSONObject serverInfo, DialogInterface dialog, int which) {
        // Reads the end time again from the reply instead of receiving it from checkVipStatus.
        showRemainingDays(serverInfo, serverInfo.optLong(StringDecoder.decode(new byte[]{}, new byte[]{})));
    }

    public final void consumeInvite() {
        Observable.<JSONObject>create(emitter -> {
            try {
                Map<String, String> payload = new HashMap<>();
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), DeviceUtil.getDeviceId(APP.context));
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})));
                payload.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + AppUtils.getVersionCode(APP.context));
                String jsonString = HttpUtil.postForm(Constants.baseUrl + StringDecoder.decode(new byte[]{}, new byte[]{}), payload);
                JSONObject json = new JSONObject(jsonString);
                emitter.onNext(json);
                emitter.onComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        })
            .compose(RxLifecycleUtils.bindAutoTransformer(this))
            .subscribe(new BasePresenter<JSONObject>(this, true) {
                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Only code 200 counts as success. The statistics then reload, which refreshes
                    // the text, the button state and the stored query time.
                    if (code == 200) {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        loadInviteInfo(); // 刷新数据
                    } else {
                        // Any other code shows the server's message field; if that field is
                        // missing, optString gives empty text.
                        ToastUtils.showShort(json.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    }
                }
            });
    }
}
