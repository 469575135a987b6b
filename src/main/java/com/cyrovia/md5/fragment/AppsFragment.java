/*
 * Shows a three-column grid backed by a list of sections, with a banner ad in its footer. Once a
 * ReadyEvent arrives, it adds a header holding a vertical list of app entries read from a JSON
 * string in SharedPreferences. Header rows can be gated behind an active VIP status. Allowed rows
 * either open a link or ask for confirmation before downloading, or download at once when a child
 * view is tapped. Downloads go to the public Downloads directory under a name derived from the URL
 * hash, reuse an earlier valid copy, and are then opened through FileUtils. initView must run
 * before initList and initListener, since both use gridAdapter.
 */
package com.cyrovia.md5.fragment;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.IntentUtils;
import app.core.StringDecoder;
import app.main.core.event.apps.ReadyEvent;
import app.util2.FileUtils;
import app.util.ToastUtils;
import app.banner.AdLoader;
import app.ads.VipManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.GameAdapter;
import com.cyrovia.md5.app.hxad.GameGridAdapter;
import com.cyrovia.md5.app.hxad.HxGameSection;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppsFragment extends BaseFragment {


    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public RecyclerView listView;
    /**
     * Data handed to the grid adapter in initView; this class adds no sections itself.
     */
    public List<HxGameSection> sections = new LinkedList<>();
    public GameGridAdapter gridAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_apps;
    }

    @Override
    public void initView() {
        listView = mRootView.findViewById(R.id.listView);
        // Three columns per row for the section grid.
        listView.setLayoutManager(new GridLayoutManager(APP.context, 3));

        gridAdapter = new GameGridAdapter(sections);
        listView.setAdapter(gridAdapter);

        // Inflated with no parent, so the root's layout params are not applied. The footer also
        // serves as the container the banner ad is loaded into.
        ViewGroup fl = (ViewGroup) getLayoutInflater().inflate(R.layout.home_footer, null);
        gridAdapter.addFooterView(fl);
        new AdLoader(getActivity()).showBannerAd(fl);
    }

    @Override
    public void initData() {

    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void showMsg(String tag, String msg) {

    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Nothing in this class calls it directly, so the header list appears only once EventBus
     * delivers a ReadyEvent on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void initList(ReadyEvent readyEvent) {

        // The header list is built only once
        if (gridAdapter.getHeaderLayoutCount() > 0) {
            // Later ReadyEvents are ignored, so changes to the stored list after the first build
            // are not shown.
            return;
        }

        View headerView = getLayoutInflater().inflate(R.layout.layout_head_myapp_list, null);
        RecyclerView recyclerView = headerView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(APP.context, RecyclerView.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(APP.context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(divider);
        gridAdapter.addHeaderView(headerView);

        SharedPreferences sp = getActivity().getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}),
                Context.MODE_PRIVATE);
        // With the empty default, the JSONObject constructor throws; the catch keeps array as the
        // empty JSONArray.
        String st = sp.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject(st);
            array = json.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<JSONObject> arr = new ArrayList<>();
        // Each element is read with optJSONObject, which yields null for elements that are not
        // objects.
        for (int i = 0; i < array.length(); i++) {
            arr.add(array.optJSONObject(i));
        }
        GameAdapter gameAdapter = new GameAdapter(R.layout.item_home_game, arr);
        // The header's inner list gets its own adapter, separate from the grid's.
        recyclerView.setAdapter(gameAdapter);
        gameAdapter.setOnItemClickListener((adapter, view1, position) -> onItemClick(gameAdapter, arr, adapter,
                view1, position));
        // Clicks on a row's child views, not long presses, are routed to onItemLongClick.
        gameAdapter.setOnItemChildClickListener((adapter, view1, position) -> onItemLongClick(gameAdapter, arr,
                adapter, view1, position));
        // Refreshes the grid so the newly added header is laid out.
        gridAdapter.notifyDataSetChanged();


    }

    /**
     * A row flagged by the decoded boolean key needs an active VIP state; otherwise a toast is
     * shown and nothing else happens. A missing flag defaults to false, so unflagged rows always
     * pass this gate.
     */
    private void onItemClick(GameAdapter gameAdapter, List<JSONObject> arr, BaseQuickAdapter adapter,
                             View view, int position) {

        JSONObject jo = gameAdapter.getItem(position);
        if (jo.optBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false)) {
            if (!new VipManager().isVipActive()) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }

        }

        // Rows with this key are downloadable and require confirmation. The rest are opened as a
        // URL, which is empty when that key is missing.
        if (jo.has(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            promptDownload(true, arr.get(position));
        } else {
            IntentUtils.openUrl(arr.get(position).optString(StringDecoder.decode(new byte[]{}, new byte[]{}), ""), getActivity());
        }
    }

    /**
     * Applies the same VIP gate as onItemClick, then downloads without any dialog.
     */
    private void onItemLongClick(GameAdapter gameAdapter, List<JSONObject> arr, BaseQuickAdapter adapter,
                                 View view, int position) {
        JSONObject jo = gameAdapter.getItem(position);
        if (jo.optBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false)) {
            if (!new VipManager().isVipActive()) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }

        }
        promptDownload(false, arr.get(position));
    }

    /**
     * With show true, a confirm dialog opens whose negative button only dismisses it; with show
     * false, the download starts immediately.
     */
    public final void promptDownload(boolean show, JSONObject named) {
        if (show) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                            (dialog, which) -> confirmDownload(named, dialog, which))
                    .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                    .show();
            return;

        }

        downloadAndInstall(named);
    }

    private void confirmDownload(JSONObject named, DialogInterface dialog,
                                 int which) {
        downloadAndInstall(named);
    }

    public final void downloadAndInstall(JSONObject named) {
        // optString yields an empty string when the key is absent, and that value is still passed
        // on.
        String url = named.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        Observable.just(url)
                .map(u -> {
                    try {
                        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                        // The name derives from the URL alone: a hashCode of -4821 gives 4821 plus
                        // the suffix, so a repeated URL reuses the file. Integer.MIN_VALUE stays
                        // negative under Math.abs.
                        String newFileName = Math.abs(u.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
                        File file = new File(downloadDir, newFileName);


                        // Reuse an already downloaded file when it is valid
                        if (FileUtils.isValidApk(file)) {
                            return file;
                        } else {
                            // Reuses the same hash-based name so the next validity check finds
                            // this download.
                            file = FileUtils.downloadFile(u, downloadDir, Math.abs(u.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{}));
                            return file;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A path that never exists, which makes onSuccess skip opening.
                        return new File("");
                    }
                }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new app.presenter.BasePresenter<File>(this) {

                    @Override
                    public void onSuccess(File file) {
                        // Skips a null result and the empty-path marker returned on failure.
                        if (file != null && file.exists()) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            // Opening is delegated to FileUtils, with the host activity as the
                            // context.
                            FileUtils.openFileWithIntent(AppsFragment.this.getActivity(), file);
                        }
                    }
                });
    }

    /**
     * Returns early for header sections; taps on other sections reach the end of the method
     * without any action.
     */
    private void onSectionClick(BaseQuickAdapter adapter, View view, int position) {
        if (((HxGameSection) gridAdapter.getItem(position)).isHeader) {
            return;
        }
    }

    @Override
    public void initListener() {

        // Reads gridAdapter, so initView must already have run.
        gridAdapter.setOnItemClickListener((adapter, view, position) -> onSectionClick(adapter, view, position));
    }
}
