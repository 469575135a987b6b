/*
 * Builds a tabbed scan screen. onCreate makes one tab for a fixed first entry plus one tab per
 * saved SimpleEntity from SettingsStore, and gives each tab a fragment whose class depends on
 * whether the device runs Android 11 (R) or later. SectionsPagerAdapter hands those fragments to
 * the ViewPager. Each tab selection goes through onTabChanged to checkAppVersion, which can show a
 * notice when an installed package's versionCode is above a limit in Constants. On Android 11 and
 * 12 a dialog can ask for a folder through the document picker, and onActivityResult keeps the
 * chosen tree URI in SPUtil.
 */
package com.cyrovia.md5;

import app.util.PackageUtil;
import app.core.StringDecoder;
import app.history.model.ResourceEntry;
import app.util.ToastUtils;
import app.util2.SettingsStore;
import app.util2.Constants;
import app.util2.MediaFiles;
import app.util2.RootDetector;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.MyDownActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.see_get.LowScanFragment;
import com.cyrovia.md5.app.see_get.LowSeeFragment;
import com.cyrovia.md5.app.see_get.root.RootScanActivity;
import com.cyrovia.md5.app.vcache.AppListActivity;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.cyrovia.md5.fragment.ScanVideoFragment;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class ScanVideoActivity extends BaseActivity {

    /**
     * Built in onCreate from fragments; the clear menu action reads pages back through it.
     */
    public SectionsPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Entry i here matches tab i and fragment i, because all three are filled in the same loop.
     * Entry 0 is always the fixed first tab.
     */
    public List<ResourceEntry> tabInfos = new ArrayList<>();
    /**
     * Kept in tab order and shared by reference with pagerAdapter, so the adapter sees exactly
     * these instances.
     */
    public List<Fragment> fragments = new ArrayList<>();

    /**
     * Static bridge used by the tab listener in onCreate, so every selection reaches
     * checkAppVersion with the tab's label.
     */
    public static void onTabChanged(ScanVideoActivity activity, String text) {
        activity.checkAppVersion(text);
    }

    /**
     * Used by SectionsPagerAdapter.getCount, so the page count follows the number of tabs added in
     * onCreate.
     */
    public static TabLayout getTabLayout(ScanVideoActivity activity) {
        return activity.tabLayout;
    }

    /**
     * Dialog callback shape; the dialog and button arguments are ignored and RootScanActivity is
     * started.
     */
    private void openRootScan(DialogInterface d, int w) {
        startActivity(new Intent(this, RootScanActivity.class));
    }

    /**
     * Request code passed to the folder picker and checked again in onActivityResult to tell its
     * result apart from other results.
     */
    public int folderChoiceCode = 133;
    public String tag = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Dialog callback for the folder prompt; passing folderChoiceCode sends the picker's answer to
     * the requestCode == folderChoiceCode branch of onActivityResult.
     */
    private void openDocumentTree(DialogInterface d, int w) {
        MediaFiles.requestFileAccess(tag, this, folderChoiceCode);
    }


    /**
     * Shows a dialog only when RootDetector reports root. The positive button opens
     * RootScanActivity, and the null negative listener just dismisses the dialog.
     */
    public void checkRoot() {
        if (RootDetector.isRooted()) {
            new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, which) -> openRootScan(dialogInterface, which)).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
        }
    }

    /**
     * Matches the tab label against three labels in order: a decoded string, then two string
     * resources. The first match checks whether a package is installed and compares its
     * versionCode with its own limit (limitW, limitV or limitU). The check is strict, so with a
     * limit of 250 a versionCode of 251 shows the dialog and 250 does not. Labels that match none
     * of the three do nothing. Each dialog's button handler is empty, so pressing it only closes
     * the dialog.
     */
    public final void checkAppVersion(String text) {
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(text)) {
            if (PackageUtil.isInstalled(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                PackageInfo info2 = PackageUtil.getPackageInfo2(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
                // The null check covers getPackageInfo2 returning no info, even after isInstalled
                // said yes.
                if(info2!=null && info2.versionCode > Constants.limitW){
                    new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) ).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, which) -> {

                    }).show();
                }
            }
        }else if (getString(R.string.douyin).equals(text)){
            if (PackageUtil.isInstalled(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                PackageInfo appInfo = PackageUtil.getPackageInfo2(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
                if(appInfo!=null && appInfo.versionCode > Constants.limitV){
                    new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) ).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, which) -> {

                    }).show();
                }
            }
        }else if(getString(R.string.douyin_mini).equals(text)){
            if (PackageUtil.isInstalled(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                PackageInfo appInfo = PackageUtil.getPackageInfo2(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
                if(appInfo!=null && appInfo.versionCode > Constants.limitU){
                    new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) ).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, which) -> {

                    }).show();
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as when the picker is cancelled, ends here after the super call.
        if (data == null)
            return;
        if (requestCode == folderChoiceCode) {  // 选择文件夹的回调
            Uri treeUri = data.getData();
            if (treeUri != null) {
                // The mask keeps only the read and write grant bits from the returned flags.
                // takePersistableUriPermission then keeps that access across restarts, and this
                // works only for URIs the picker actually granted.
                getContentResolver().takePersistableUriPermission(treeUri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                // Saves the tree URI as a string so later sessions can reuse the granted folder.
                SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), treeUri.toString());
                DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
                DocumentFile[] childFiles = documentFile.listFiles();
                // Only logs each child name of the picked folder; nothing else is stored here.
                for (DocumentFile childFile : childFiles) {
                    String childFileName = childFile.getName();
                    Log.i(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + childFileName);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout comes from AliNative.getLayout, not from a fixed R.layout id.
        setContentView(new AliNative().getLayout(StringDecoder.decode(new byte[]{}, new byte[]{}) ));

        // Fixed first tab, paired in the loop below with the automatic scan fragment. Its second
        // argument is empty, unlike the entity tabs.
        tabInfos.add(new ResourceEntry(R.string.scan_auto,""));
        List<SimpleEntity> dataList = new SettingsStore().getEntityList();
        // A null or empty list leaves only the fixed first tab.
        if(dataList!=null && dataList.size()>0){
            for (SimpleEntity entity : dataList) {
                // The entity link is put into a decoded format template to build that tab's second
                // value.
                tabInfos.add(new ResourceEntry(entity.getTitle(), String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), entity.getLink())));
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);           // 设置标题栏
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        tabLayout = findViewById(R.id.tabs);
        // Adding the tab and its fragment in the same pass keeps their indices equal. From Android
        // 11 on, index 0 gets ScanVideoFragment and the rest get PlaceholderFragment; below that,
        // LowScanFragment and LowSeeFragment take those places. The clear action casts pages on
        // the same rule.
        for (int i = 0; i < tabInfos.size(); i++) {
            ResourceEntry info = tabInfos.get(i);
            TabLayout.Tab tabItem = tabLayout.newTab();
            String text = info.text;
            tabLayout.addTab(tabItem.setText(text));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (i == 0) {
                    fragments.add(new ScanVideoFragment());
                } else {
                    fragments.add(PlaceholderFragment.newInstance(info.label, text));
                }
            } else {
                if (i == 0) {
                    fragments.add(new LowScanFragment());
                } else {
                    fragments.add(LowSeeFragment.newInstance(info.label, text));
                }
            }
        }

        // One fragment per tab.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        // The adapter is set before the check below, so pages show even when the method returns
        // early.
        viewPager.setAdapter(pagerAdapter);

        // Stop here unless the last bottom navigation item is the notifications one.
        NavigationBarView nav = HomeActivity.navView;
        // When HomeActivity.navView is null, the check is skipped and setup goes on.
        if (nav != null) {
            Menu menu = nav.getMenu();
            if (menu.getItem(menu.size() - 1).getItemId() != R.id.navigation_notifications) {
                return;
            }
        }

        // These two listeners link pager and tabs both ways: swiping moves the tab indicator, and
        // tapping a tab changes the page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // super switches the ViewPager first, then the selected label goes to the version
                // check.
                super.onTabSelected(tab);
                onTabChanged(ScanVideoActivity.this, tab.getText().toString());
            }
        });

        // On Android 13 and later only an informational dialog with a no-op button appears. On
        // Android 11 and 12 the folder prompt appears only when the stored value is empty. Below
        // Android 11 no dialog appears.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) ).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (DialogInterface dialogInterface, int i) -> {
                            }).show();
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // The default "" makes a missing key read as empty, which brings up the prompt.
            String dataUri = (String)SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            if (TextUtils.isEmpty(dataUri))
                new androidx.appcompat.app.AlertDialog.Builder(ScanVideoActivity.this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(Html.fromHtml( StringDecoder.decode(new byte[]{}, new byte[]{}) ) ).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, i) -> openDocumentTree(dialogInterface, i)
                ).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true to consume the event; items not handled go to the
        // superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.textNn);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (id == R.id.action_down) {
            Intent intent = new Intent(this, MyDownActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_applist) {
            Intent intent = new Intent(this, AppListActivity.class);
            startActivity(intent);
            // finish() takes this screen off the back stack, so going back from the app list skips
            // it.
            finish();
            return true;
        } else if (id == R.id.action_clear) {
            // Page 0 is the automatic scan page and only shows a toast. Other pages are cast by
            // the same SDK rule used in onCreate, so the cast matches the class created there.
            int position = viewPager.getCurrentItem();
            if(position == 0){
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // getItem returns the instance held in fragments, so deleteAll runs on the
                    // fragment the user is viewing.
                    PlaceholderFragment fragment = (PlaceholderFragment) pagerAdapter.getItem(position);
                    fragment.deleteAll();
                }else{
                    LowSeeFragment fragment = (LowSeeFragment) pagerAdapter.getItem(position);
                    fragment.clearFiles();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Same list object as the activity's fragments field, not a copy.
         */
        public List<Fragment> fragments;

        public SectionsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from the tab count, which equals fragments.size() because onCreate
            // adds a tab and a fragment together for each entry.
            return getTabLayout(ScanVideoActivity.this).getTabCount();
        }
    }
}
