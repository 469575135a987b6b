/*
 * Backs the profile screen. initView binds the version label, the avatar and the VIP text views,
 * and initListener wires each row to an activity, a share sheet or a config load. onResume calls
 * refreshVipState, which redraws the VIP texts from VipManager. When the stored VIP label contains
 * a decoded marker, refreshVipState makes one authenticated POST through fetchUserInfo, and
 * handleUpdateResponse saves the reply and then redraws again. Update checks come from the version
 * row calling mPresenter.loadConfig or from a DataEvent passed to handleConfig, and showUpdate is
 * the ConfigView callback that shows the dialog. initData and initListener can close the host
 * activity after a server clock check or a signing certificate check.
 */
package com.cyrovia.md5.app.home.ui.notifications;

import app.update.dialog.AppDialog;
import app.util.IntentUtils;
import app.core.FileHelper;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.config.ConfigView;
import app.config.ConfigPresenter;
import app.dialog.TokenCache;
import app.shared.core.user.event.DataEvent;
import app.util2.Constants;
import app.util2.SignatureChecker;
import app.util2.AppUtils;
import app.util2.MacAddressUtil;
import app.util2.SettingsStore;
import app.util.DeviceUtil;
import app.util.DigestUtils;
import app.util.HttpUtil;
import app.util.PackageUtil;
import app.util.ToastUtils;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.SettingActivity;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.buyvip.InviteActivity;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MeFragment extends BaseFragment<ConfigPresenter> implements ConfigView {

    /**
     * Log tag passed to SignatureChecker.log and Log.d, computed once from StringDecoder when the
     * class loads.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{},new byte[]{});

    public TextView vipText;
    public TextView buyText;
    /**
     * Static, so every instance shares the view assigned by the most recent initView call, and
     * refreshVipState writes the VIP label text into it.
     */
    public static TextView vipStatusText;

    /**
     * Starts as APP.context when the class loads and is reassigned from APP.context in initView.
     */
    public static Context appContext = APP.context;

    @Override
    public boolean useEventBus() {
        // Opts into EventBus, which the @Subscribe method showNewVersion needs in order to receive
        // DataEvent posts.
        return true;
    }



    @Override
    public int getLayoutId() {
        return R.layout.fragment_notifications;
    }

    /**
     * Opens BuyVipActivity with one decoded extra and starts it through IntentUtils with the
     * tapped view. openBuyPage builds the same kind of intent with its own decoded key and value.
     */
    private void openVipPage(View v){
        Intent intent = new Intent(getActivity(), BuyVipActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),StringDecoder.decode(new byte[]{},new byte[]{}));
        IntentUtils.startActivity(getActivity(),v , intent);
    }

    private void openBuyPage(View v){
        Intent intent = new Intent(getActivity(), BuyVipActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),StringDecoder.decode(new byte[]{},new byte[]{}));

        IntentUtils.startActivity(getActivity(),v , intent);
    }


    /**
     * Opens WebviewActivity with two decoded extras through the plain startActivity, without the
     * tapped view.
     */
    private void openHelpPage(View v){
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),StringDecoder.decode(new byte[]{},new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),StringDecoder.decode(new byte[]{},new byte[]{}));
        startActivity(intent);
    }

    private void openQunPage(View v){
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),StringDecoder.decode(new byte[]{},new byte[]{}));
        // The second extra carries Constants.groupUrl rather than a decoded value, which is the
        // only difference from openHelpPage.
        intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}), Constants.groupUrl);
        startActivity(intent);
    }

    private void shareApp(View v){
        String appName = getResources().getString(R.string.app_name);

        // Shares the app name together with a decoded text prefix joined to Constants.appUrl.
        IntentUtils.shareContent(getActivity(),StringDecoder.decode(new byte[]{},new byte[]{}),""+appName,StringDecoder.decode(new byte[]{},new byte[]{})+Constants.appUrl,StringDecoder.decode(new byte[]{},new byte[]{}),null);
    }

    @Override
    public void initData() {

        // 服务器时间与本机时间相差超过两天时弹窗并退出
        Observable.<Boolean>create(e -> {
                // The emitter emits false only when the server time passes both tests below.
                // Otherwise it completes with no value, so the dialog is never shown.
                try{
                    String url = StringDecoder.decode(new byte[]{},new byte[]{});
                    String data = HttpUtil.fetch(url,false);
                    if(!TextUtils.isEmpty(data)){
                        JSONObject resultObj = new JSONObject(data);
                        JSONObject dataObj = resultObj.optJSONObject(StringDecoder.decode(new byte[]{},new byte[]{}));
                        // If the decoded key is missing, optJSONObject gives null and this call
                        // throws. The catch below handles it, and the emitter still completes.
                        long serverTime = dataObj.optLong(StringDecoder.decode(new byte[]{},new byte[]{}));
                        long curTime = System.currentTimeMillis();
                        // Positive when the server clock is ahead of the device clock.
                        long timeDiff = serverTime - curTime;

                        // 2*24*3600*1000 is 172,800,000 ms, which is two days. A device clock
                        // three days behind gives a timeDiff of 259,200,000, which exceeds the
                        // limit and emits false. serverTime must also be above the fixed value
                        // 1642985199 before the gap counts.
                        if(serverTime > 1642985199L && Math.abs(timeDiff) > 2*24*3600*1000) {
                            e.onNext(false);

                        }

                    }

                }catch (Exception ex){
                    // Network and JSON failures are only printed, so the check passes silently
                    // when the server cannot be read.
                    ex.printStackTrace();
                }
                // Reached on every path, including after a caught exception.
                e.onComplete();
        }).compose(RxLifecycleUtils.bindAutoTransformer(MeFragment.this))
                .subscribe(new BasePresenter<Boolean>(null) {

                    private void finishActivity(DialogInterface dialog, int which){
                        // Finishes the host activity from the dialog button. Because the dialog is
                        // built with setCancelable(false), this button is the only way to close
                        // it.
                        MeFragment.this.getActivity().finish();
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        // Only an explicit false from the emitter shows the blocking dialog.
                        if(result != null && !result){
                            new AlertDialog.Builder(MeFragment.this.getActivity())
                                    .setTitle(StringDecoder.decode(new byte[]{},new byte[]{}))
                                    .setMessage(StringDecoder.decode(new byte[]{},new byte[]{}))
                                    .setPositiveButton(StringDecoder.decode(new byte[]{},new byte[]{}), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishActivity(dialog , which);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
    }

    @Override
    public void initListener() {

        mRootView.findViewById(R.id.rl_version_update).setOnClickListener((View v) -> {
            // Checks connectivity first, so mPresenter.loadConfig is only called when a network is
            // available. Offline taps just show a toast.
            if (!AppUtils.isNetworkAvailable(APP.context)) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
                return;
            }

            mPresenter.loadConfig();
        });

        mRootView.findViewById(R.id.settingRl).setOnClickListener((View v) -> {
            IntentUtils.startActivity(getActivity(),v ,SettingActivity.class);
        });

        mRootView.findViewById(R.id.awardVideoTv).setOnClickListener((View v)->{
            // Uses BaseFragment's class-based startActivity, unlike the neighbouring rows that go
            // through IntentUtils with the view.
            startActivity(RewardVideoActivity.class);
        });

        mRootView.findViewById(R.id.inviteCv).setOnClickListener((View v)->{
            IntentUtils.startActivity(getActivity(),v ,InviteActivity.class);
        });

        mRootView.findViewById(R.id.vipCv).setOnClickListener((View v) -> openVipPage(v));

        // 校验应用签名，不匹配时关闭页面
        String packageName = APP.context.getPackageName();
        // Hashes the signing certificate bytes that SignatureChecker returns for this package. The
        // check below compares only the end of the hex string with a decoded suffix.
        byte[] signBytes = SignatureChecker.getSignature(APP.context,packageName).toByteArray();
        String signStr = DigestUtils.digestToHex(signBytes);


        // A null digest also closes the page. finish() does not end this method, so the listeners
        // below are still attached while the activity goes away.
        if(signStr==null || !signStr.endsWith(StringDecoder.decode(new byte[]{},new byte[]{}))) {
            getActivity().finish();
        }

        mRootView.findViewById(R.id.buyTv).setOnClickListener((View v) -> openBuyPage(v));

        mRootView.findViewById(R.id.helpRl).setOnClickListener((View v) -> openHelpPage(v));

        mRootView.findViewById(R.id.qunRl).setOnClickListener((View v) -> openQunPage(v));

        mRootView.findViewById(R.id.shareRl).setOnClickListener((View v) -> shareApp(v));
    }

    @Override
    public void initView() {
        ((TextView)mRootView.findViewById(R.id.versionTv)).setText(AppUtils.getVersionName(APP.context));
        // vipText, vipStatusText and buyText must be bound here before refreshVipState runs,
        // because it calls setText on all three without null checks.
        vipText = (TextView) mRootView.findViewById(R.id.vipTv);

        ImageView headIv = (ImageView) mRootView.findViewById(R.id.headIv);

        RequestOptions opt = RequestOptions.bitmapTransform(new CircleCrop());

        // Loads the bundled head image, cropped to a circle by Glide's CircleCrop transformation.
        Glide.with(this).load(R.mipmap.bg_head).apply(opt).into(headIv);

        vipStatusText = (TextView) mRootView.findViewById(R.id.text1);

        buyText = (TextView) mRootView.findViewById(R.id.buyTv);

        appContext = APP.context;

        // When this APP flag is set and SettingsStore.isFlagSet() is false, the share, reward
        // video, VIP and invite rows are hidden. Their listeners stay attached, but the rows
        // cannot be tapped while gone.
        if(APP.isHuawei && !SettingsStore.isFlagSet()){
            mRootView.findViewById(R.id.shareRl).setVisibility(View.GONE);
            mRootView.findViewById(R.id.awardVideoTv).setVisibility(View.GONE);
            mRootView.findViewById(R.id.vipCv).setVisibility(View.GONE);
            mRootView.findViewById(R.id.inviteCv).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the VIP state each time the screen returns, so VIP changes saved while another
        // screen was open show up here.
        refreshVipState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showNewVersion(DataEvent dataEvent) {
        // Runs on the main thread because of ThreadMode.MAIN. It logs the event and then hands its
        // data field to mPresenter.handleConfig.
        SignatureChecker.log(TAG, StringDecoder.decode(new byte[]{},new byte[]{})+dataEvent+StringDecoder.decode(new byte[]{},new byte[]{}));
        mPresenter.handleConfig(dataEvent.data);
    }


    /**
     * Set by fetchUserInfo before its token check and never reset in this class, so
     * refreshVipState starts at most one fetch per fragment instance.
     */
    public boolean requested = false;

    public final void fetchUserInfo(){
        requested = true;
        TokenCache tokenCache = new TokenCache();
        String token = tokenCache.getToken();
        // Without a cached token nothing is sent. requested is already true, though, so
        // refreshVipState will not try again.
        if(TextUtils.isEmpty(token)){
            return;
        }
        Observable.<JSONObject>create(e -> {
                String url = Constants.baseUrl + StringDecoder.decode(new byte[]{},new byte[]{});
                Map<String, String> params = new HashMap<>();
                // The form carries the version code, the token, the device id, the MAC address and
                // a manifest meta-data value. Each is turned into a String by concatenation, so a
                // null becomes the text "null".
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+AppUtils.getVersionCode(APP.context));
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),token);
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+ DeviceUtil.getDeviceId(APP.context));
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+MacAddressUtil.getMacAddress(APP.context));
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+ PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{},new byte[]{})));

                // Each request gets a fresh UUID, and the form sends it together with
                // DeviceUtil.saltedHash of that UUID.
                String requestId = UUID.randomUUID().toString();
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+requestId);
                params.put(StringDecoder.decode(new byte[]{},new byte[]{}),""+ DeviceUtil.saltedHash(requestId));
                String data = HttpUtil.postForm(url,params);
                // Only replies that start with a decoded prefix are parsed. Any other reply
                // becomes an exception carrying the raw text, which reaches the error consumer
                // below and is only printed.
                if(data.startsWith(StringDecoder.decode(new byte[]{},new byte[]{}))){
                    try{
                        JSONObject dataObj = new JSONObject(data);
                        e.onNext(dataObj);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        // Rethrown so that a malformed body ends in the error path instead of
                        // completing without a value.
                        throw ex;
                    }
                }else{
                    throw new Exception(StringDecoder.decode(new byte[]{},new byte[]{})+data);
                }

                e.onComplete();
        }) .compose(RxLifecycleUtils.bindAutoTransformer(MeFragment.this))
                .subscribe(
                        (JSONObject dataObj) -> {
                            // Runs only after a reply has been parsed into a JSONObject.
                            handleUpdateResponse(token,dataObj);
                        },
                        (Throwable throwable) -> throwable.printStackTrace()
                );
    }

    private void handleUpdateResponse(String token,JSONObject dataObj) throws Exception{

        // optInt gives 0 when the decoded key is missing or not numeric, so such replies take the
        // first branch.
        int isVip = dataObj.optInt(StringDecoder.decode(new byte[]{},new byte[]{}));
        // A value of 0 stores true with the token in VipManager and caches the response through
        // TokenCache.saveAsync. Any other value stores false with no token.
        if(isVip == 0){
            VipManager manager = new VipManager();
            manager.saveVipCode(true,token);

            new TokenCache().saveAsync(token,dataObj);
        }else{
            VipManager manager = new VipManager();
            manager.saveVipCode(false,"");
        }
        // Redraws the texts. requested is already true, so this call cannot start another fetch.
        refreshVipState();
    }

    public final void refreshVipState(){
        VipManager manager = new VipManager();
        // Both branches set all three texts, so the labels match VipManager.isVipActive at the
        // time of the call.
        if(manager.isVipActive()){
            vipText.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
            buyText.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
            String vipTitle = new VipManager().getVipLabel();
            // The label is read again from a new VipManager. A fetch starts only once, and only
            // when the label contains a decoded marker.
            if(vipTitle.contains(StringDecoder.decode(new byte[]{},new byte[]{})) && !requested){
                fetchUserInfo();
            }
            vipStatusText.setText(StringDecoder.decode(new byte[]{},new byte[]{})+vipTitle);
            FileHelper fileHelper = new FileHelper();
            // FileHelper.update runs on each redraw while VIP is active, which includes every
            // resume in that state.
            fileHelper.update();
        }else{
            vipText.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
            buyText.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
            vipStatusText.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
        }
    }


    /**
     * 弹出自定义dialog 升级
     * response 是个json对象
     */
    @Override
    public void showUpdate(JSONObject response) {
        Log.d(TAG, StringDecoder.decode(new byte[]{},new byte[]{})+response+StringDecoder.decode(new byte[]{},new byte[]{}));
        // The red dot on the version row appears for any response, before the version comparison.
        mRootView.findViewById(R.id.iv_red_point).setVisibility(View.VISIBLE);

        int version = response.optInt(StringDecoder.decode(new byte[]{},new byte[]{}));
        int currentVersion = AppUtils.getVersionCode(APP.context);

        // Example: with installed code 10, a response version of 12 shows the dialog. If the
        // second field is 11, openForce is true because 11 > 10. If it is 10 or absent (optInt
        // gives 0), the dialog is optional.
        if (version > currentVersion) {
            //有新版本需要更新
            try {
                boolean openForce = response.optInt(StringDecoder.decode(new byte[]{},new byte[]{}))>currentVersion;

                String title = response.optString(StringDecoder.decode(new byte[]{},new byte[]{}));
                String message = response.optString(StringDecoder.decode(new byte[]{},new byte[]{}));

                String updateContent = response.optString(StringDecoder.decode(new byte[]{},new byte[]{}));

                // Each line of the update text becomes one dialog line. A missing value still
                // yields one empty element, because optString returns an empty string and split
                // keeps it.
                String[] updateContentArray = updateContent.split("\n");


                if(updateContentArray==null)
                    updateContentArray = new String[]{};

                // The download link is always Constants.appUrl, not a URL taken from the response.
                new AppDialog.Builder(getActivity()).setTitle(title).setUrl(Constants.appUrl).setMessage(message).setForce(openForce).setContentLines(updateContentArray).show();
            } catch (Exception e) {
                // Any failure while building the dialog is printed, and the red dot stays visible.
                e.printStackTrace();
            }
        }

    }




    @Override
    public ConfigPresenter createPresenter() {
        // Supplies the ConfigPresenter behind mPresenter, which the version row and showNewVersion
        // call.
        return new ConfigPresenter();
    }
}
