/*
 * An activity that hosts the four-tab pager built by SectionsPagerAdapter and picks the starting
 * tab from the intent extras and from whether DownM3u8Service is running. When a given package is
 * installed and M3u8Helper reports a supported version, the incoming url and title are forwarded
 * to that package by an implicit intent. Otherwise it may show a dialog that opens ParseLzFrag.
 * EventBus PageChangeEvents switch tabs, and onNewIntent refreshes the task tab in place.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.util.PackageUtil;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.m3u8.M3u8Helper;
import app.media.m3u8.event.PageChangeEvent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.fragment.ParseLzFrag;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频资源视图
 */

public class M3U8Activity extends BaseMvpActivity {

    /**
     * Created in initView. showPage and onNewIntent rely on it and on pagerAdapter being set
     * there.
     */
    public ViewPager viewPager;

    public SectionsPagerAdapter pagerAdapter;

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * The layout id comes from AliNative using a fixed key, not from an R.layout constant.
     */
    @Override
    public int getLayoutId() {
        return new AliNative().getLayout(StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    @Override
    public void handleIntent(Intent intent) { }

    @Override
    public void initData() { }

    @Override
    public void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        initTitle(StringDecoder.decode(new byte[]{},new byte[]{}));

        // The same adapter instance caches the task fragment, which onNewIntent later fetches
        // through getItem(0).
        pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // Tab selection runs in two steps. A non-empty extra always wins and selects tab 0.
        // Otherwise a running DownM3u8Service selects tab 1. With neither, the pager stays on its
        // default page.
        if (PackageUtil.isServiceRunning(this, DownM3u8Service.class.getName())) {
            viewPager.setCurrentItem(1);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString(StringDecoder.decode(new byte[]{},new byte[]{})))) {
            viewPager.setCurrentItem(0);
        } else if (PackageUtil.isServiceRunning(this, DownM3u8Service.class.getName())) {
            viewPager.setCurrentItem(1);
        }

        // Forwarding happens only when both checks pass and the url extra is non-empty. The title
        // and this app's package name travel in the same bundle.
        if (PackageUtil.isInstalled(this, StringDecoder.decode(new byte[]{},new byte[]{})) && M3u8Helper.isVersionSupported()) {
            String title = getIntent().getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));
            String url = getIntent().getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(StringDecoder.decode(new byte[]{},new byte[]{}));
                    intent.setPackage(StringDecoder.decode(new byte[]{},new byte[]{}));
                    intent.addCategory(StringDecoder.decode(new byte[]{},new byte[]{}));
                    Bundle bundle1 = new Bundle();
                    bundle1.putString(StringDecoder.decode(new byte[]{},new byte[]{}), url);
                    bundle1.putString(StringDecoder.decode(new byte[]{},new byte[]{}), title);
                    bundle1.putString(StringDecoder.decode(new byte[]{},new byte[]{}), getPackageName());
                    intent.putExtras(bundle1);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The dialog is shown unless APP.isHuawei is true and the settings flag is not set.
            if (!APP.isHuawei || SettingsStore.isFlagSet()) {
                new AlertDialog.Builder(this)
                        .setTitle(StringDecoder.decode(new byte[]{},new byte[]{}))
                        .setMessage(StringDecoder.decode(new byte[]{},new byte[]{}))
                        .setPositiveButton(StringDecoder.decode(new byte[]{},new byte[]{}),
                                (dialog, which) -> showParseDialog(dialog, which))
                        .setNegativeButton(StringDecoder.decode(new byte[]{},new byte[]{}), null)
                        .show();
            }
        }
    }

    /**
     * The dialog arguments are not used. It opens ParseLzFrag on Constants.playerLink with a fixed
     * second argument.
     */
    private void showParseDialog(DialogInterface dialog, int which) {
        ParseLzFrag fragment = ParseLzFrag.newInstance(Constants.playerLink,
                StringDecoder.decode(new byte[]{},new byte[]{}));
        fragment.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},new byte[]{}));

    }

    @Override
    public void initListener() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_m3u8_intro, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Only an intent whose extra is non-empty is handled. setIntent makes getIntent return it, and
     * the task fragment's initView is then re-run to pick it up.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null && !TextUtils.isEmpty(bundle.getString(StringDecoder.decode(new byte[]{},new byte[]{})))) {
            setIntent(intent);
            if (pagerAdapter != null) {
                // getItem(0) returns the cached TaskFragment rather than a new one, so this
                // reaches the instance already in the pager.
                TaskFragment fragment = (TaskFragment) pagerAdapter.getItem(0);
                fragment.initView();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        //noinspection SimplifiableIfStatement
        switch (item.getItemId()) {
            // Opens WebviewActivity on Constants.m3u8IntroUrl together with a fixed extra.
            case R.id.action_intro:
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),
                        StringDecoder.decode(new byte[]{},new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{},new byte[]{}),
                        Constants.m3u8IntroUrl);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions below 0 or at or above the pager's child view count are ignored. That count covers
     * the page views currently attached, not the adapter's four pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPage(PageChangeEvent event) {
        if (event.position >= 0 && event.position < viewPager.getChildCount()) {
            viewPager.setCurrentItem(event.position);
        }
    }


}
