/*
 * Hosts pager-based short-video parsing pages. Its layout id comes from AliNative, it has an intro
 * menu item that opens WebviewActivity, and an intent extra can make it start on the second page.
 * handleIntent compares that extra with a fixed decoded value to set showSecondTab, and initData
 * then moves viewPager to index 1 when the flag is set. The static rsData is set back to null when
 * the activity is destroyed. The nested pager adapter takes its page count from the tab layout and
 * its pages from its fragments list.
 */
package com.cyrovia.md5.app.parse.shortvideo;

import app.prompt.BasePresenter;
import app.core.StringDecoder;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.model.AliNative;

import java.util.List;

import org.json.JSONArray;

public class ParseShortVideoActivity extends BaseMvpActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance and kept between them until onDestroy clears it.
     */
    public static JSONArray rsData;
    public static final String openTabValue = StringDecoder.decode(new byte[]{},
            new byte[]{});
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public boolean showSecondTab = false;

    /**
     * Static accessor the pager adapter uses to reach the activity's tab layout.
     */
    public static TabLayout getTabLayout(ParseShortVideoActivity activity) {
        TabLayout tabLayout = activity.tabLayout;
        return tabLayout;
    }

    @Override
    public int getLayoutId() {
        // The layout id is resolved at runtime through AliNative from a decoded name, not from a
        // resource constant.
        AliNative aliNative = new AliNative();
        return aliNative.getLayout(StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    // 打开第二个Tab
    @Override
    public void initData() {
        // Depends on handleIntent having already set showSecondTab.
        if (showSecondTab) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // 是否打开第二tab
        String openTab = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Calling equals on the constant means a missing extra (null) simply gives false instead
        // of throwing.
        showSecondTab = StringDecoder.decode(new byte[]{}, new byte[]{}).equals(openTab);
    }


    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_parse_short_video, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static data so that it does not carry over to the next instance.
        rsData = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 处理动作栏按钮点击
        int id = item.getItemId();

        // 动作栏的“Home/Up”按钮会自动处理点击，但你需要在AndroidManifest.xml中指定父活动。
        if (id == R.id.action_intro) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}
                    , new byte[]{}), StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            startActivity(intent);
        }
        // Every item, including the intro item, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public boolean isBackEnabled() {
        return false;
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public List<Fragment> fragments;
        public ParseShortVideoActivity activity;

        protected SectionsPagerAdapter() {
            super(null);
        }

        @Override
        public int getCount() {
            // The page count follows the tab layout's tab count, so fragments must hold at least
            // that many entries, or getItem throws for the higher positions.
            return ParseShortVideoActivity.getTabLayout(activity).getTabCount();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
