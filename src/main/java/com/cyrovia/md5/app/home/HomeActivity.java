/*
 * Runs the app's main screen, where a bottom navigation bar drives a ViewPager of three fragments
 * and each menu choice also restyles the status bar through ImmersionBar. initView builds the page
 * list and adapter, initListener maps menu items to page indexes, and initData selects the home
 * item, asks for permissions, and then either warns that there is no network or fetches the remote
 * config on a new thread. With useEventBus returning true, cast and download events are handled on
 * the main thread and start playback or the player launcher. A storage-settings result hands the
 * chosen file to the media scanner.
 */
package com.cyrovia.md5.app.home;

import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.dlna.core.entity.MediaInfo;
import app.dlna.core.manager.PlayerManager;
import app.main.player.event.CastEvent;
import app.main.player.event.DownloadEvent;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.gyf.immersionbar.ImmersionBar;
import app.util.HttpUtil;
import app.util.NetworkUtils;
import app.util2.AppChannel;
import app.util2.Constants;
import app.util2.JsonPrefs;
import app.util2.SignatureChecker;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.approval.file_choose.FileChooserActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pellarex.baselib.base.BaseActivity;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.dlna.MediaPlayActivity;
import com.cyrovia.md5.app.home.ui.dashboard.DashboardFragment;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.model.AliNative;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * with bottom navigation
 */
public class HomeActivity extends BaseActivity {

    /**
     * Static, so it holds the view of whichever instance ran initView last; initListener and
     * initData use it and need initView to have run first.
     */
    public static BottomNavigationView navView;
    public ViewPager viewPager;
    /**
     * The order of adds fixes the page indexes: home 0, dashboard 1, me 2; initListener counts
     * back from the list size to find the last pages.
     */
    public ArrayList<Fragment> fgLists = new ArrayList<>(3);


    public static final String configKey= StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Runs on the worker thread started in initData; the raw response is saved only when it is
     * non-empty and parses as JSON, and a parse failure closes the activity.
     */
    private void loadConfig() {
        String responseStr = HttpUtil.fetch(Constants.CONFIG_URL,true);
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                // parsing checks that the response is valid JSON before it is saved
                JSONObject json=new JSONObject(responseStr);
                JsonPrefs.saveConfigJson(responseStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public int getLayoutId() {
         // The layout id comes from AliNative for a decoded key rather than from a resource
         // constant.
         return new AliNative().getLayout(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView() {
        getSupportActionBar().hide();
        navView = findViewById(R.id.nav_view);
        viewPager=findViewById(R.id.viewPager);

        //add fragments
        fgLists.add(new HomeFragment());
        fgLists.add(new DashboardFragment());
        boolean useWebView =(boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}),false);
        AppChannel.setChannel(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Removing this item leaves three menu entries, one for each of the three fragments added
        // around it.
        navView.getMenu().removeItem(R.id.navigation_apps);
        fgLists.add(new MeFragment());

        FragmentPagerAdapter fragmentPagerAdapter;
        fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

            @Override
            public int getCount() {
                return fgLists.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fgLists.get(position);
            }
        };
        viewPager.setAdapter(fragmentPagerAdapter);
        // A limit of 4 is above the page count of 3, so every page is kept once it has been
        // created.
        viewPager.setOffscreenPageLimit(4);

        SignatureChecker.verifySignature();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void castEvent(CastEvent message) {
        if (NetworkUtils.isWifiAvailable(this)) {
            MediaInfo cling = new MediaInfo(message.url, "", message.title, 0L, "", "", message.url);
            PlayerManager.getInstance().setMediaInfo(cling);
            MediaPlayActivity.startSelf(this);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initListener() {
        // Returning true for every item marks the tapped item as selected in the bar.
        navView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    viewPager. setCurrentItem(0,false);
                    ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
                    break;
                case R.id.navigation_dashboard:
                    viewPager. setCurrentItem(1,false);
                    ImmersionBar.with(this).statusBarDarkFont(false).init();
                    break;
                case R.id.navigation_apps:
                    // Counted from the end of the list: with three pages, 3 - 2 gives index 1.
                    viewPager. setCurrentItem(fgLists.size()-2,false);
                    ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
                    break;
                case R.id.navigation_notifications:
                    // With three pages, 3 - 1 gives index 2, the MeFragment page.
                    viewPager. setCurrentItem(fgLists.size()-1,false);
                    ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
                    break;
            }
            return true;
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downEvent(DownloadEvent message) {
        PlayerLauncher launcher=new PlayerLauncher(this);
        launcher.openUrl(message.url,message.name);
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void initData() {
        // Selecting the item calls the navigation listener, so page 0 and its status bar style are
        // applied at start.
        navView.setSelectedItemId(R.id.navigation_home);

        checkPermissions();
        // HttpUtil.fetch returns its response directly, so when a network exists the config load
        // runs on a new thread to keep the call off the main thread.
        if(!NetworkUtils.isNetworkAvailable(APP.context)){
            new AlertDialog.Builder(this).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(android.R.string.ok,null).show();
        }else {
            new Thread(this::loadConfig).start();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            //noinspection unused
            java.util.ArrayList<String> paths = data.getStringArrayListExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (requestCode == DashboardFragment.REQUEST_CODE_STORAGE_SETTINGS && resultCode == Activity.RESULT_OK) {
            // The chosen file's path comes from FileChooserActivity's result; the MIME type stays
            // null unless the path contains the decoded marker, in which case the text after its
            // last occurrence is used as the extension.
            String item=FileChooserActivity.obtainResult(data).path;
            String mime=null;
            if(item.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                String extension=item.substring(item.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{}))+1);
                mime= MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            // Scanning the file with its path and MIME type lets the media store index it.
            MediaScannerConnection.scanFile(APP.context, new String[] {item}, new String[] {mime},null);
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Called once for each Permission emitted by requestEach; the throws clause matches the RxJava
     * Consumer signature. Whatever the result, it commits false under a decoded key in this
     * activity's private preferences, written at once by commit.
     */
    private void onPermissionResult(Permission result) throws Exception {
        if (result.name.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            if (!result.granted) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
        SharedPreferences.Editor editor=this.getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}),false);
        editor.commit();
    }

    /**
     * A request is made only when the decoded permission is not yet granted and both flags are
     * true; the private-preferences flag defaults to true when absent, and the SPUtil flag
     * defaults to false.
     */
    public final void checkPermissions(){
        final RxPermissions requester = new RxPermissions(this);
        SharedPreferences pref=this.getPreferences(MODE_PRIVATE);
        final boolean ass=pref.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}),true);
        final boolean webViewPD =(boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}),false);
        if(!requester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{}))&&ass&&webViewPD) {
            String[] temp= {};
            requester.requestEach(
                    webViewPD?
                            new String[]{}: temp
            ).subscribe(HomeActivity.this::onPermissionResult);
        }
    }
}
