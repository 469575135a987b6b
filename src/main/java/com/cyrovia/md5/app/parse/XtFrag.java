/*
 * Extends XtMainFragment and, after the superclass has built its view, shows a banner ad in the
 * bannerLl container of mRootView.
 */
package com.cyrovia.md5.app.parse;

import app.banner.AdLoader;

import android.view.ViewGroup;

import com.cyrovia.md0.R;
import com.cyrovia.xiutan.XtMainFragment;

public class XtFrag extends XtMainFragment {

    @Override
    public void initView() {
        super.initView();
        AdLoader adLoader = new AdLoader(getActivity());
        ViewGroup bannerView = mRootView.findViewById(R.id.bannerLl);
        adLoader.showBannerAd(bannerView);
    }
}
