/*
 * Shows a vertical list of app entries read from a JSON string stored in SharedPreferences, and
 * lets the user open or download each one. initList builds the list: initView runs it once, and it
 * runs again whenever EventBus delivers a ReadyEvent on the main thread, replacing the adapter
 * each time. Tapping a row either opens a link or asks for confirmation before downloading, while
 * tapping a row's child view downloads at once. downloadAndInstall saves the file to the public
 * Downloads directory, reusing an earlier copy keyed on the URL hash, and passes the result to
 * openFile to launch it.
 */
package com.cyrovia.md5.fragment;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.main.core.event.apps.ReadyEvent;
import app.util2.FileUtils;
import app.util.ToastUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.GameAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Apps2Fragment extends BaseFragment {

    /**
     * Set in initView, and initList dereferences it, so initView must have run before any
     * ReadyEvent is handled.
     */
    public RecyclerView listView;

    /**
     * Launches a viewer for a local file through an intent built from decoded strings. It is
     * static, so any Context can use it. Every exception, including the one thrown when no
     * activity matches, is caught and reported with a short toast instead of propagating.
     */
    public static void openFile(Context context, File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.addCategory(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // NEW_TASK lets startActivity succeed even when the Context passed in is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + StringDecoder.decode(new byte[]{}, new byte[]{}), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                intent.setDataAndType(Uri.fromFile(file), StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_apps;
    }

    @Override
    public void initView() {
        listView = mRootView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(APP.context, RecyclerView.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(APP.context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        listView.addItemDecoration(divider);
        // Fills the list right away from whatever is already stored, without waiting for a
        // ReadyEvent; initList never reads the event argument, so null is harmless.
        initList(null);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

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
        // Returning true opts in to EventBus, which initList's @Subscribe annotation relies on to
        // receive ReadyEvent.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void initList(ReadyEvent readyEvent) {
        SharedPreferences sp = getActivity().getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}),
                Context.MODE_PRIVATE);
        // With the empty default, new JSONObject throws. The catch below absorbs this and leaves
        // an empty list.
        String st = sp.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");

        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject(st);
            // optJSONArray yields null when the key is missing or does not hold an array, which is
            // why the loop below checks for null.
            array = json.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<JSONObject> arr = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optJSONObject adds null for any element that is not an object.
            arr.add(array.optJSONObject(i));
        }
        // A new adapter is built on every call, so each ReadyEvent fully replaces the rows and
        // their listeners.
        GameAdapter gameAdapter = new GameAdapter(R.layout.item_home_game, arr);
        listView.setAdapter(gameAdapter);
        gameAdapter.setOnItemClickListener((adapter, view1, position) -> onItemClick(arr, adapter,
                view1, position));
        // Clicks on a row's child views, not long presses, are routed to onItemLongClick.
        gameAdapter.setOnItemChildClickListener((adapter, view1, position) -> onItemLongClick(arr,
                adapter, view1, position));
    }

    private void onItemClick(List<JSONObject> arr, BaseQuickAdapter adapter,
                             View view, int position) {
        // Entries that carry this key are downloadable and go through the confirmation dialog. All
        // others are treated as links and opened through an intent whose data is their URL string,
        // which defaults to empty.
        if (arr.get(position).has(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            promptDownload(true, arr.get(position));
        } else {
            String url = arr.get(position).optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Skips the dialog and starts the download straight away.
     */
    private void onItemLongClick(List<JSONObject> arr, BaseQuickAdapter adapter,
                                 View view, int position) {
        promptDownload(false, arr.get(position));
    }

    /**
     * With show true the user must confirm first; the negative button has no listener, so it only
     * closes the dialog. With show false the download begins at once.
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
        // optString returns an empty string when the key is absent, and that empty value still
        // flows into the download step.
        String url = named.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        Observable.just(url)
                .map(u -> {
                    try {
                        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                        // The name depends only on the URL, so a repeated download of the same URL
                        // hits the same file: a hashCode of -4821 gives 4821 plus the suffix.
                        // Math.abs leaves Integer.MIN_VALUE negative, so that single hash keeps
                        // its minus sign.
                        String newFileName = Math.abs(u.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
                        File file = new File(downloadDir, newFileName);

                        // Reuse an already downloaded file when it is valid
                        if (FileUtils.isValidApk(file)) {
                            return file;
                        } else {
                            // The same hash-based name is passed again, so the downloaded file
                            // lands where the validity check will look next time.
                            file = FileUtils.downloadFile(u, downloadDir, Math.abs(u.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{}));
                            return file;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An empty path never exists on disk, so after any failure onSuccess skips
                        // opening without notice.
                        return new File("");
                    }
                }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new app.presenter.BasePresenter<File>(this) {

                    @Override
                    public void onSuccess(File file) {
                        // Guards against both a null result and the empty-path marker returned by
                        // the catch above.
                        if (file != null && file.exists()) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            openFile(Apps2Fragment.this.getActivity(), file);
                        }
                    }
                });
    }


}
