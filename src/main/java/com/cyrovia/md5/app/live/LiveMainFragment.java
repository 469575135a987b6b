/*
 * A home fragment with a banner ad and three cards that call openPage with type 1, 2 or 3.
 * openPage puts the type into a Bundle and into SPUtil under decoded keys, adds two fixed decoded
 * strings, and starts FrameActivity with that bundle. The type is therefore available both in the
 * launch bundle and in the stored preferences.
 */
package com.cyrovia.md5.app.live;

import app.banner.AdLoader;
import app.core.StringDecoder;
import app.prompt.BasePresenter;

import android.os.Bundle;
import android.view.ViewGroup;

import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.FrameActivity;

public class LiveMainFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_main;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    /**
     * SPUtil.put keeps only the latest value, so the stored type reflects the most recent card
     * tapped, for example 3 after parseCv.
     */
    public final void openPage(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), type);
        SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), type);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        startActivity(FrameActivity.class, bundle);
    }


    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.downCv).setOnClickListener(view -> {
            openPage(1);
        });
        mRootView.findViewById(R.id.seeCv).setOnClickListener(view -> {
            openPage(2);
        });
        mRootView.findViewById(R.id.parseCv).setOnClickListener(view -> {
            openPage(3);
        });
    }

    @Override
    public void initView() {
        // The banner is loaded into bannerLl as soon as the view is set up, with the hosting
        // activity as context.
        ViewGroup bannerLl = (ViewGroup) mRootView.findViewById(R.id.bannerLl);
        new AdLoader(getActivity()).showBannerAd(bannerLl);
    }

    @Override
    public boolean useEventBus() {
        return false;
    }
}
