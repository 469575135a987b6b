/*
 * Screen with a tab bar that swaps one of two fragments into a single frame: ParseFragment at
 * start and for tab 0, XtFrag for any other tab. Each fragment is created lazily on first use and
 * the same instance is reused on later switches, with replace removing whichever fragment was
 * shown. initListener relies on tabLayout having been found in initView. A help icon opens
 * WebviewActivity with Constants.parseHelpUrl, and a back icon finishes the screen.
 */
package com.cyrovia.md5.app;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util2.Constants;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.parse.ParseFragment;
import com.cyrovia.md5.app.parse.XtFrag;

public class ParseVideoActivity extends BaseMvpActivity {
    public TabLayout tabLayout;

    public Fragment parseFragment;
    public Fragment xtFragment;

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_parser_video;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        // The null check keeps the fragment created here as the one tab 0 reuses later.
        if (parseFragment == null) {
            parseFragment = new ParseFragment();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, parseFragment)
                .commit();
    }

    @Override
    public void initListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only position 0 maps to ParseFragment; every other position shows XtFrag.
                if (tab.getPosition() == 0) {
                    if (parseFragment == null) {
                        parseFragment = new ParseFragment();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame, parseFragment).commit();
                } else {

                    if (xtFragment == null) {
                        xtFragment = new XtFrag();
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame, xtFragment).commit();
                }
            }

            // Reselecting or leaving a tab changes nothing; switching happens only in
            // onTabSelected.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        findViewById(R.id.helpIv).setOnClickListener(v -> onHelpClick(v));
        findViewById(R.id.img_back).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    public void initView() {
        tabLayout = findViewById(R.id.tabLayout);
    }

    private void onHelpClick(View view) {
        // Passes a decoded extra and the help URL to WebviewActivity, which opens on top of this
        // screen.
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{70,-33,-11,-60,-39,81,65,30},new byte[]{35,-17,-98,-95,-93,37,45,109}), StringDecoder.decode(new byte[]{45,-68,77,-90,-90,-59,48,63,8,-99,-53},new byte[]{90,-107,37,-62,-49,-95,111,74}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.parseHelpUrl);
        startActivity(intent);
    }

    private void onBackClick(View view) {
        finish();
    }
}
