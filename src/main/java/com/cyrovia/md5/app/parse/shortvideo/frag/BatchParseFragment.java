/*
 * Lets a VIP user paste a share link or share text, pulls a URL out of it and opens a batch
 * parsing screen, either the Ks or the Tik batch activity, depending on which substring the URL
 * contains. initView finds the input field and the 1080p checkbox, then loads a banner ad.
 * initListener wires the paste and parse buttons and ties the checkbox to a stored preference.
 * onParseClick reads batchEt, so initView must run before any click.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.ads.VipManager;
import app.banner.AdLoader;
import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.util2.StringUtils;
import app.util.ToastUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationBarView;
import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.parse.shortvideo.BatchRsKsActivity;
import com.cyrovia.md5.app.parse.shortvideo.BatchRsTikActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 快手批量 抖音批量 解析
 */
public class BatchParseFragment extends BaseFragment {

    public EditText batchEt;
    /**
     * Overwritten on every parse click, even when the later checks reject the input.
     */
    public String url;
    /**
     * Its checked state is read from SPUtil in initListener, and every toggle is written back.
     */
    public CheckBox is1080PCb;

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_batch_parse;
    }

    //处理下一步按钮点击
    public final void onParseClick(View v) {
        // The VIP gate comes before the input is read, so a non-VIP user sees only the dialog and
        // gets no input errors.
        if (!new VipManager().isVipActive()) {
            HomeFragment.showVipDialog(getActivity());
            return;
        }
        url = batchEt.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Text holding CJK characters or spaces is treated as pasted share text and replaced by
        // whatever StringUtils.firstMatch returns. The prefix check below then runs on that
        // result.
        if (StringUtils.containsCjk(url) || url.contains(" ")) {
            url = StringUtils.firstMatch(url);
        }
        if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        //底部最后一个tab须为通知页
        NavigationBarView navView = HomeActivity.navView;
        // When navView is null this check is skipped and parsing goes on. When the last tab is not
        // the notifications item, the click stops here without any toast.
        if (navView != null) {
            Menu menu = navView.getMenu();
            MenuItem item = menu.getItem(menu.size() - 1);
            if (item.getItemId() != R.id.navigation_notifications) {
                return;
            }
        }

        // The analytics event fires only after every check above has passed, and before the button
        // id is tested.
        MobclickAgent.onEvent(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));//统计友盟批量解析次数

        int id = v.getId();
        // Only batchParse2Btn leads anywhere; for any other view the event is logged and nothing
        // else happens.
        if (id == R.id.batchParse2Btn) {
            // The Ks substring is tested first, so a URL that contains both substrings goes to the
            // Ks activity.
            if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {//批量快手解析
                Bundle bundle = new Bundle();
                bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
                startActivity(BatchRsKsActivity.class, bundle);
            } else if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {//批量抖音解析
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Bundle bundle = new Bundle();
                bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
                startActivity(BatchRsTikActivity.class, bundle);
            } else {
                // A URL that matches neither substring only produces a toast.
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
    }


    @Override
    public void initView() {
        batchEt = (EditText) mRootView.findViewById(R.id.batchEt);
        is1080PCb = (CheckBox) mRootView.findViewById(R.id.is1080pCb);

        ViewGroup bannerLl = (ViewGroup) mRootView.findViewById(R.id.bannerLl);
        AdLoader adsManager = new AdLoader(getActivity());
        adsManager.showImageAd(bannerLl, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    @Override
    public void initListener() {
        mRootView.findViewById(R.id.batchPasteBtn).setOnClickListener(v -> SingleParseFragment.pasteFromClipboard(batchEt));
        mRootView.findViewById(R.id.batchParse2Btn).setOnClickListener(v -> onParseClick(v));

        // The checkbox is restored before its listener is attached, so this setChecked does not
        // write the value straight back.
        boolean b = (Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        is1080PCb.setChecked(b);
        is1080PCb.setOnCheckedChangeListener((buttonView, isChecked) -> SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked));

    }
}
