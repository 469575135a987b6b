/*
 * Lists large, recently modified files found under a folder and lets the user open, back up,
 * delete or rename them. onCreateView reads the path and source type from the arguments that
 * newInstance stores, builds the adapter over videoFiles, and attaches the empty view and the item
 * listeners. onResume and pull-to-refresh then call loadVideos. loadVideos walks the folder
 * breadth-first with scanFiles, filters each file through addIfValid, sorts the result newest
 * first and refills videoFiles. When the list is empty, the empty view may offer a button that
 * downloads an APK from a fixed URL, caches it under a name taken from the URL's hash, and opens
 * it.
 */
package com.cyrovia.md5.app.see_get;

import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.FileTypeUtils2;
import app.util2.FileUtils;
import app.util2.JsonPrefs;
import app.util.LoadingDialog;
import app.util2.SettingsStore;
import app.util.ToastUtils;
import app.main.file.FileOpener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.ScanVideoActivity;
import com.cyrovia.md5.fragment.ScanVideoFragment;
import com.trello.rxlifecycle3.components.support.RxFragment;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LowSeeFragment extends RxFragment {

    /**
     * Null until onCreateView runs, which is why onFilesLoaded and clearFiles check it before use.
     */
    public LowVideoAdapter adapter;
    /**
     * onCreateView passes this same instance to LowVideoAdapter, so loads refill it in place and
     * item positions index directly into it.
     */
    public List<File> videoFiles = new ArrayList<>();
    public SwipeRefreshLayout refreshLayout;
    /**
     * Folder name from the arguments, resolved against a decoded base path in
     * loadFilesInBackground; setUserVisibleHint relies on it being null until onCreateView.
     */
    public String searchPath;
    public static final String sourceMarker = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Item tap handler: records a MobclickAgent event, then hands the name and absolute path of
     * the file at that position to FileOpener.
     */
    private void openVideo(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        FileOpener.open(getActivity(), videoFiles.get(position).getName(), videoFiles.get(position).getAbsolutePath());
    }

    /**
     * Fires for the row's downBtn, which LowVideoAdapter registers as a child click view; passes
     * the file and activity to ScanVideoFragment.backupVideo.
     */
    private void previewVideo(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        ScanVideoFragment.backupVideo(videoFiles.get(position), getActivity());
    }

    /**
     * Positive-button action of the delete dialog: removes the file from disk, then its row from
     * the adapter; any exception is printed instead of propagating.
     */
    private void deleteVideo(int position, DialogInterface dialog, int which) {
        try {
            videoFiles.get(position).delete();
            adapter.remove(position);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returning true marks the long press as consumed; deletion happens only if the user confirms
     * in the dialog.
     */
    private boolean showDeleteDialog(BaseQuickAdapter adapter, View view, int position) {
        new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) ->
                        deleteVideo(position, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
        return true;
    }

    private void onRenameSelected(int position, BaseQuickAdapter adapter, DialogInterface dialog, int which) {
        showRenameDialog(videoFiles.get(position), adapter, position);
    }

    /**
     * The click handler ignores which and always routes to onRenameSelected for the pressed
     * position.
     */
    private boolean showItemMenu(BaseQuickAdapter adapter, View view, int position) {
        final String[] items = {};
        new AlertDialog.Builder(getContext()).setItems(items, (dialog, which) ->
                onRenameSelected(position, adapter, dialog, which)).show();
        return true;
    }

    /**
     * The path becomes searchPath and the filter string becomes the source type; onCreateView and
     * setItemListeners read both back from these arguments.
     */
    public static LowSeeFragment newInstance(String path, String filterString) {
        LowSeeFragment fragment = new LowSeeFragment();
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filterString);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * FileFilter callback used only for its side effects: files go through addIfValid into the
     * list and directories are queued; returning false means listFiles itself collects nothing.
     */
    private boolean collectFiles(List list, Queue queue, File child) {
        if (child.isFile()) {
            addIfValid(child, list);
        } else if (child.isDirectory()) {
            queue.add(child);
        }
        return false;
    }

    // Only descends into directories whose path matches the patterns and contains none of the excluded parts
    private boolean collectMatchingFiles(List list, Queue queue, File child) {
        if (child.isFile()) {
            addIfValid(child, list);
        } else if (child.isDirectory()) {
            String path = child.getPath();
            // A directory is queued only if its path matches one of two decoded patterns and
            // contains none of six decoded substrings; a rejected directory is skipped with
            // everything beneath it, though files directly in the current folder are still
            // checked.
            if ((path.matches(StringDecoder.decode(new byte[]{}, new byte[]{})) || path.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !path.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                queue.add(child);
            }
        }
        return false;
    }

    private void loadFilesInBackground(ObservableEmitter<List<File>> emitter) throws Exception {
        ArrayList<File> files = new ArrayList<>();
        // If the resolved root does not exist, the list stays empty and the adapter is emptied on
        // delivery.
        scanFiles(new File(StringDecoder.decode(new byte[]{}, new byte[]{}), searchPath), files);
        // Newest first
        Collections.sort(files, (o1, o2) -> {
            if (o1.lastModified() < o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() > o2.lastModified()) {
                return -1;
            }
            return 0;
        });
        // Emits exactly one list and then completes, so onFilesLoaded runs once per load.
        emitter.onNext(files);
        emitter.onComplete();
    }

    /**
     * A null result leaves the current list untouched; otherwise the shared list is cleared and
     * refilled rather than replaced, because the adapter holds the same instance.
     */
    private void onFilesLoaded(List files) throws Exception {
        if (files != null) {
            videoFiles.clear();
            videoFiles.addAll(files);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * The new name is the trimmed text, placed in the old file's folder. On success the media
     * scanner is told the new path, and every videoFiles entry equal to oldFile is swapped for
     * newFile (File equality compares paths); only that row is redrawn. On failure a toast is
     * shown and nothing else changes.
     */
    private void renameFile(File oldFile, EditText editText, BaseQuickAdapter adapter, int position, DialogInterface dialog, int which) {
        File newFile = new File(oldFile.getParent(), editText.getText().toString().trim());
        if (oldFile.renameTo(newFile)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            scanMediaFile(newFile.getAbsolutePath());
            Collections.replaceAll(videoFiles, oldFile, newFile);
            adapter.notifyItemChanged(position);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Pull-to-refresh performs a full rescan rather than an incremental update.
     */
    private void onRefresh() {
        loadVideos();
    }

    /**
     * These three handlers differ only in the constant URL they pass to downloadAndOpen.
     */
    private void onHintClick(View v) {
        downloadAndOpen(Constants.DOWNLOAD_URL);
    }

    private void onDouyinClick(View v) {
        downloadAndOpen(Constants.DOUYIN_DOWNLOAD_URL);
    }

    private void onDouyinMiniClick(View v) {
        downloadAndOpen(Constants.DOUYIN_MINI_DOWNLOAD_URL);
    }

    // Breadth-first walk from rootPath; the filters collect files and queue subdirectories
    public final void scanFiles(File rootPath, List<File> resultList) {
        // A missing root leaves resultList unchanged.
        if (!rootPath.exists()) return;
        Queue queue = new LinkedList();
        queue.add(rootPath);
        // The filter is chosen once from the root path and applies at every depth; a root
        // containing the decoded marker only descends into directories that pass
        // collectMatchingFiles.
        if (rootPath.getPath().contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            do {
                File current = (File) queue.poll();
                // listFiles returns null for an unreadable folder, in which case the filter never
                // runs and the loop moves on; the do-while relies on the root having been queued
                // first.
                current.listFiles(file -> collectMatchingFiles(resultList, queue, file));
            } while (queue.size() > 0);
        } else {
            do {
                File current = (File) queue.poll();
                current.listFiles(file -> collectFiles(resultList, queue, file));
            } while (queue.size() > 0);
        }
    }

    /**
     * Turns the refresh indicator on, then subscribes to a one-shot load bound to this fragment
     * through RxLifecycleUtils. Results reach onFilesLoaded, which turns the indicator off; errors
     * are only printed.
     */
    public final void loadVideos() {
        refreshLayout.setRefreshing(true);
        Observable.<List<File>>create(emitter -> loadFilesInBackground(emitter))
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(files -> onFilesLoaded(files),
                        throwable -> throwable.printStackTrace());
    }

    /**
     * Prefills the editor with the current name; the rename runs only on the positive button, and
     * the negative button just dismisses.
     */
    public void showRenameDialog(File selectedFile, BaseQuickAdapter adapter, int position) {
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        EditText editText = new EditText(getActivity());
        editText.setText(selectedFile.getName());
        new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setView(editText).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) ->
                         renameFile(selectedFile, editText, adapter, position, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }

    /**
     * Null MIME types let the media scanner infer the type from the extension, so a renamed file
     * is indexed under its new path.
     */
    public final void scanMediaFile(String filePath) {
        String[] paths = new String[]{filePath};
        MediaScannerConnection.scanFile(APP.context, paths, null, null);
    }

    public final void setupEmptyView(LowVideoAdapter adapter, String type) {
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null);
        TextView hintText = (TextView) emptyView.findViewById(R.id.hintTv);
        TextView linkText = (TextView) emptyView.findViewById(R.id.linkTv);
        TextView downloadBtn = (TextView) emptyView.findViewById(R.id.downBtn);
        // For this decoded type the hint is fixed and the link line is hidden entirely.
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
            hintText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            linkText.setVisibility(View.GONE);
        } else {
            linkText.setVisibility(View.VISIBLE);
            // Other types get a hint of decoded text around the type name. The branches below may
            // replace it and set the link text; a type matching none of them keeps the button as
            // the layout defines it and gets an empty link.
            String hintContent = StringDecoder.decode(new byte[]{}, new byte[]{}) + type + StringDecoder.decode(new byte[]{}, new byte[]{});
            String linkContent = "";
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setOnClickListener(v -> onHintClick(v));
                linkContent = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.douyin).equals(type)) {
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setOnClickListener(v -> onDouyinClick(v));
                linkContent = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.douyin_mini).equals(type)) {
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setOnClickListener(v -> onDouyinMiniClick(v));
                linkContent = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.wx_video).equals(type)) {
                // The value is read once here and captured by the click lambda, so later setting
                // changes are not seen until the empty view is rebuilt; a null value is copied as
                // the text "null".
                String configValue = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})));
                downloadBtn.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setOnClickListener(v -> AppUtils.copyToClipboard("" + configValue));
                hintContent = StringDecoder.decode(new byte[]{}, new byte[]{}) + configValue + StringDecoder.decode(new byte[]{}, new byte[]{});
            }
            // The hint is parsed as HTML, and LinkMovementMethod makes links in the link text
            // clickable.
            hintText.setText(Html.fromHtml(hintContent));
            linkText.setText(linkContent);
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        adapter.setEmptyView(emptyView);
    }

    public final void setItemListeners() {
        adapter.setOnItemClickListener((adapter, view, position) ->
                openVideo(adapter, view, position));
        adapter.setOnItemChildClickListener((adapter, view, position) ->
                previewVideo(adapter, view, position));
        adapter.setOnItemLongClickListener((adapter, view, position) ->
                showDeleteDialog(adapter, view, position));
        // The long-click listener set above is replaced when the type equals the decoded value, so
        // each adapter has exactly one long-press action: delete or the rename menu.
        String type = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(type)) {
            adapter.setOnItemLongClickListener((adapter, view, position) ->
                    showItemMenu(adapter, view, position));
        }
    }

    // Keeps files over 500 KB modified within the last day whose type can be detected
    public final void addIfValid(File file, List<File> list) {
        long fileSize = file.length();
        // Example: a 600,000-byte file modified 10 hours ago has a cutoffTime 14 hours in the
        // future and passes; one modified 30 hours ago fails.
        long cutoffTime = file.lastModified() + 86400000L;
        // Names ending in either of two decoded suffixes are dropped. The type detection comes
        // last in the && chain, so it is skipped once any earlier test fails.
        if (fileSize > 512000L && cutoffTime > System.currentTimeMillis() && !file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && !file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && !TextUtils.isEmpty(FileTypeUtils2.detectFileType(file.getAbsolutePath()))) {
            list.add(file);
        }
    }

    /**
     * Deletes from disk every file the adapter holds, then empties its data and redraws. An
     * exception stops the loop and is printed, leaving later files undeleted and the list
     * uncleared.
     */
    public void clearFiles() {
        try {
            if (adapter != null) {
                List list = adapter.getData();
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    File file = (File) iterator.next();
                    file.delete();
                }
                list.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Opens the cached download if present, otherwise downloads it to the external cache first
    public final void downloadAndOpen(String url) {
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            String cacheDir = APP.context.getExternalCacheDir().getPath();
            // The name is the absolute hash of the URL plus a decoded suffix, so repeated taps for
            // one URL find the same file. For Integer.MIN_VALUE, Math.abs stays negative and the
            // name merely starts with a minus sign. Any failure here falls through to a fresh
            // download.
            File apk = new File(cacheDir, Math.abs(url.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (FileUtils.isValidApk(apk)) {
                FileUtils.openFileWithIntent(getActivity(), apk);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cacheDir2 = APP.context.getExternalCacheDir().getPath();
        ProgressDialog progressDialog = LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Downloads into the same folder under the same name the check above looked for, so the
        // next call opens it without downloading.
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(cacheDir2, Math.abs(url.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{})) {
            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // Treating progress as a fraction, 0.437 shows as 43 because the cast truncates.
                progressDialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + (int) (progress * 100) + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void onResponse(File response, int id) {
                LoadingDialog.dismissDialog();
                // getActivity() is checked because the fragment may have been detached while the
                // download ran.
                if (response != null && response.exists() && getActivity() != null) {
                    FileUtils.openFileWithIntent(getActivity(), response);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_video, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Both argument values are read before the adapter is created, since LowVideoAdapter and
        // setupEmptyView need the source type.
        searchPath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String sourceType = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        adapter = new LowVideoAdapter(R.layout.item_video, videoFiles, sourceType);
        setupEmptyView(adapter, sourceType);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        // Must follow the adapter's creation, because setItemListeners dereferences the adapter
        // field.
        setItemListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so files saved while the fragment was hidden appear when the
        // user returns.
        loadVideos();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Because searchPath is null until onCreateView, an earlier visibility change is ignored;
        // the host activity must be a ScanVideoActivity or the cast throws.
        if (isVisibleToUser && searchPath != null && (searchPath.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || searchPath.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ((ScanVideoActivity) getActivity()).checkRoot();
        }
    }
}
