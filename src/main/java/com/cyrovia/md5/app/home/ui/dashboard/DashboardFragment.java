/*
 * Shows a two-column grid of feature entries with a banner ad in its footer, and sends taps on the
 * grid and on two buttons to other screens once a runtime permission is granted. One grid entry
 * opens a dialog that offers two file choosers. When the built-in folder chooser returns,
 * onActivityResult collects the matching files in the chosen folder, hands them to the media
 * scanner and shows their count. The fragment also reads state shared with its host: the
 * HomeActivity fragment list, the static navigation view and HomeFragment's static item list.
 */
package com.cyrovia.md5.app.home.ui.dashboard;

import app.ads.VipManager;
import app.banner.AdLoader;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util.DisplayUtil;
import app.util.IntentUtils;
import app.util2.FileUtils;
import app.util2.SettingsStore;
import app.util.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.android.approval.file_choose.FolderChooserResult;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.adapter.DiscoverAdapter;
import com.cyrovia.md5.app.EncryptActivity;
import com.cyrovia.md5.app.NeiLvActivity;
import com.cyrovia.md5.app.dlna.DLNAActivity;
import com.cyrovia.md5.app.editpic.EditPicActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.parse.DeepParseActivity;
import com.cyrovia.md5.app.videoeditor.WedActivity;
import com.cyrovia.md5.util.GridSpacingItemDecoration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Must be hosted by a HomeActivity, because initListener casts getActivity() to it and reads its
 * fgLists.
 */
public class DashboardFragment extends BaseFragment {

    public RecyclerView recyclerView;
    /**
     * Positions in this list line up with adapter rows, so onItemClick can look up the tapped
     * label with dataList.get(position).
     */
    public List<String> dataList;
    public DiscoverAdapter discoverAdapter;
    /**
     * Matched in onActivityResult to pick out results from the built-in folder chooser; the value
     * 909 below goes with the system chooser launch.
     */
    public static int REQUEST_CODE_FOLDER_CHOOSER = 908;
    public static int REQUEST_CODE_STORAGE_SETTINGS = 909;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dashboard;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void showMsg(String status, String toastMsg) {

    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    /**
     * 绑定控件id
     */
    @Override
    public void initView() {
        // Returns early once recyclerView is set, so a second call does not add another spacing
        // decoration, footer and banner to the same list.
        if (null != recyclerView) return;

        recyclerView = mRootView.findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(APP.context, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The span count passed here must stay equal to the layout manager's 2 columns; 4dp is
        // converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtil.dpToPx(APP.context, 4.0F), true));


        // Arrays.asList gives a fixed-size list, so entries cannot be added or removed later; the
        // Huawei branch swaps in another list only while the SettingsStore flag is unset.
        dataList = Arrays.asList(new String[]{});
        if (APP.isHuawei && !SettingsStore.isFlagSet()) {
            dataList = Arrays.asList(new String[]{});
        }
        // The adapter gets the same list reference that onItemClick reads.
        discoverAdapter = new DiscoverAdapter(dataList);
        recyclerView.setAdapter(discoverAdapter);
        // The footer sits after all grid items and serves as the container for the banner shown
        // below.
        ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(R.layout.home_footer, null);
        discoverAdapter.addFooterView(footer);

        AdLoader adBuilder = new AdLoader(getActivity());
        adBuilder.showBannerAd(footer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the built-in folder chooser are handled; other request codes and
        // cancelled results are ignored.
        if (requestCode == REQUEST_CODE_FOLDER_CHOOSER) {
            if (resultCode == Activity.RESULT_OK) {
                FolderChooserResult result = FolderChooserActivity.obtainResult(data);
                String folder = result.path;
                File f = new File(folder);
                // A path that is missing or not a directory ends here with no scan and no toast.
                if (f.exists() && f.isDirectory()) {
                    final List<String> list = new ArrayList<>();
                    // f.list is called for its filter side effect: each accepted name is added to
                    // list as an absolute path, and the returned array is not used.
                    f.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // String.matches must match the whole file name, not just part of it;
                            // File.length on a directory is left unspecified by Java, so this
                            // check depends on the platform.
                            if (dir.length() > 0L && name.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                list.add(new File(dir, name).getAbsolutePath());
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    // No MIME types and no completion callback are passed, so the scan runs
                    // without reporting back.
                    MediaScannerConnection.scanFile(APP.context, list.toArray(new String[list.size()]), null, null);
                    // The count goes between two decoded text pieces; for example, three matching
                    // files put 3 in the middle of the message.
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + list.size()
                            + StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }
        }

    }

    /**
     * 绑定数据
     */
    @Override
    public void initData() {
    }

    /**
     * 绑定监听器
     */
    @Override
    public void initListener() {
        // If the permission is already granted, WedActivity opens with the wedding-video title.
        // Otherwise the permission is requested, a toast appears only on denial, and after a grant
        // the user has to tap again.
        mRootView.findViewById(R.id.wedTv).setOnClickListener(view -> {
            RxPermissions requester = new RxPermissions(getActivity());
            if (requester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                Intent intent = new Intent(getActivity(), WedActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getString(R.string.make_wed_video));
                startActivity(intent);
            } else {
                requester.request(StringDecoder.decode(new byte[]{}, new byte[]{})).subscribe(result -> {
                    if (!result) {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                });
            }

        });

        // Unlike wedTv, this button checks with ContextCompat and asks through ActivityCompat with
        // request code 111; once granted, it launches WedActivity with the baby-video title.
        mRootView.findViewById(R.id.babyTv).setOnClickListener(view1 -> {
            int permission = ContextCompat.checkSelfPermission(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，申请权限。
                ActivityCompat.requestPermissions(getActivity(), new String[]{}, 111);
            } else {
                Intent intent = new Intent(getActivity(), WedActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getString(R.string.make_baby_video));
                startActivity(intent);

            }
        });

        ArrayList<Fragment> fgLists = ((HomeActivity) getActivity()).fgLists;
        // Reads the last fragment in the host's list; with three fragments that is index 2, and an
        // empty list would make the index -1 and throw.
        Fragment fragment = fgLists.get(fgLists.size() - 1);
        if (fragment instanceof MeFragment) {
            SharedPreferences sharedPreferences = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            // commit() writes synchronously on the calling thread, and its boolean result is
            // ignored.
            sharedPreferences.edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true).commit();
        }

        // Grid taps go through the same grant-or-request gate as the wedTv button before reaching
        // onItemClick.
        discoverAdapter.setOnItemClickListener((adapter, view1, position) -> {
            RxPermissions requester = new RxPermissions(getActivity());
            if (requester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                onItemClick(adapter, view1, position);
            } else {
                requester.request(StringDecoder.decode(new byte[]{}, new byte[]{})).subscribe(result -> {
                    if (!result) {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                });
            }
        });
    }

    /**
     * Compares the tapped label with each decoded label in turn; the first match picks the
     * destination, and a label matching none of them does nothing. The last branch opens a list
     * dialog whose chosen index goes to onStorageDialogClick.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view1, int position) {
        String item = dataList.get(position);
        if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            IntentUtils.startActivity(getActivity(), view1, DeepParseActivity.class);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            IntentUtils.startActivity(getActivity(), view1, EditPicActivity.class);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            openWebview(view1);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            IntentUtils.startActivity(getActivity(), view1, DLNAActivity.class);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            IntentUtils.startActivity(getActivity(), view1, EncryptActivity.class);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            IntentUtils.startActivity(getActivity(), view1, NeiLvActivity.class);
        } else if (item.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            new AlertDialog.Builder(getActivity()).setItems(new String[]{}, (dialog, i) -> {
                onStorageDialogClick(dialog, i);
            }).show();
        }
    }

    private void onStorageDialogClick(DialogInterface dialog, int i) {
        // Index 0 uses the system chooser with code 909; any other index opens the built-in
        // chooser, whose result comes back through onActivityResult with code 908.
        if (i == 0) {//系统文件选择器
            FileUtils.launchFileChooserFiltered(getActivity(), DashboardFragment.REQUEST_CODE_STORAGE_SETTINGS);
        } else {//自带文件选择器
            FolderChooserConfig config = new FolderChooserConfig();
            config.rootPaths = Arrays.asList(new String[]{});
            // Hidden entries are left out, and the chooser starts from an empty initial path.
            config.showHidden = false;
            config.title = StringDecoder.decode(new byte[]{}, new byte[]{});
            config.initialPath = "";
            startActivityForResult(FolderChooserActivity.createIntent(getActivity(), config), DashboardFragment.REQUEST_CODE_FOLDER_CHOOSER);
        }
    }

    public final void openWebview(View view1) {
        int storedCount = AdLoader.getStoredCount();
        VipManager vipManager = new VipManager();
        // The web page opens when VIP is active or the stored count is at least 20. For example, a
        // non-VIP user with a count of 19 sees the toast, a count of 20 opens the page, and a VIP
        // user with a count of 0 also opens it.
        if (!vipManager.isVipActive() && storedCount < 20) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The tapped view is passed along with the intent to IntentUtils.
            IntentUtils.startActivity(getActivity(), view1, intent);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Reads the static navView, so HomeActivity must have set it before this fragment stops.
        Menu menu = HomeActivity.navView.getMenu();
        MenuItem item = menu.getItem(menu.size() - 1);
        // Reverse the home list when the last navigation entry is not the notifications tab
        if (item.getItemId() != R.id.navigation_notifications) {
            // Reverses the shared list in place on every stop that meets the condition, so the
            // order flips back and forth: [a,b,c] becomes [c,b,a] after one stop and [a,b,c] again
            // after the next.
            Collections.reverse(HomeFragment.itemList);
        }
    }
}
