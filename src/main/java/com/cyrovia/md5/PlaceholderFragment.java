/*
 * Lists video files from one directory for a tab and lets the user play, import, rename or delete
 * them. newInstance stores the directory path and engine type as arguments, and onCreateView reads
 * them back to build the list, the VideoAdapter and the empty view. Each onResume or
 * pull-to-refresh calls reloadVideos: inside an Rx Observable, loadVideoFiles resolves the
 * directory and collectVideos gathers the files. The list is then sorted newest first and copied
 * by showVideos into videoFiles, which the adapter shares. When the list is empty, the empty view
 * may offer a button that downloads an APK into the external cache and opens it.
 */
package com.cyrovia.md5;

import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.dialog.MediaImporter;
import app.util.ToastUtils;
import app.util2.FileTypeUtils2;
import app.util2.Constants;
import app.util2.MediaFiles;
import app.util2.FileUtils;
import app.util2.SettingsStore;
import app.util.LoadingDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.VideoAdapter;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.trello.rxlifecycle3.components.support.RxFragment;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 显示视频文件
 */
public class PlaceholderFragment extends RxFragment {

    /**
     * Log tag used by loadVideoFiles when direct file access fails.
     */
    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * The same list object is passed to VideoAdapter in onCreateView, so showVideos refills it in
     * place instead of replacing the reference. Adapter positions index straight into it.
     */
    public List<DocumentFile> videoFiles = new ArrayList<>();
    public VideoAdapter videoAdapter;
    /**
     * Set from the arguments in onCreateView and read by loadVideoFiles and setUserVisibleHint. It
     * stays null until onCreateView has run.
     */
    public String dirPath;
    /**
     * Assigned in onCreateView. reloadVideos and showVideos use it without a null check, so they
     * need the view to exist.
     */
    public SwipeRefreshLayout refreshLayout;


    /**
     * Item click handler: records an analytics event, then plays the file at the clicked position
     * through MediaFiles.
     */
    private void playItem(BaseQuickAdapter adapter, View view, int position){
        MobclickAgent.onEvent(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
        DocumentFile videoFile = videoFiles.get(position);
        MediaFiles.playVideo(videoFile);
    }

    /**
     * Child-view click handler. A user without an active VIP state only sees the VIP dialog, and
     * nothing is imported.
     */
    private void openVideoItem(BaseQuickAdapter adapter, View view, int position) {
        if (!(new VipManager().isVipActive())) {
            new PlayerLauncher(getActivity()).showVipDialog(getActivity(), false);
            return;
        }
        MobclickAgent.onEvent(MeFragment.appContext,
                StringDecoder.decode(new byte[]{}, new byte[]{}));
        DocumentFile file = videoFiles.get(position);
        new MediaImporter().importAndScan(file);
    }

    /**
     * Both values are stored under decoded keys. onCreateView and setItemListeners read them back
     * with the same decoded keys, so each writer and reader must use matching keys.
     */
    public static PlaceholderFragment newInstance(String dirPath, String engineType) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), dirPath);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), engineType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Source of the Observable in reloadVideos: it emits exactly one sorted list and then
     * completes. Any exception thrown here reaches the error consumer in reloadVideos instead.
     */
    private void loadVideoFiles(ObservableEmitter<List<DocumentFile>> emitter) throws Exception {
        List<DocumentFile> files = new ArrayList<>();
        // The directory is first tried as a plain file: dirPath resolved under a decoded parent
        // path.
        File file = new File(StringDecoder.decode(new byte[]{}, new byte[]{}), dirPath);
        DocumentFile documentFile = DocumentFile.fromFile(file);
        // If the plain file cannot be read, the code falls back to a tree URI saved in SPUtil
        // under a decoded key, defaulting to "".
        if (!documentFile.canRead()) {
            Log.i(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}) + dirPath);
            String uriStr = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            Uri uri = Uri.parse(uriStr);
            documentFile = DocumentFile.fromTreeUri(MeFragment.appContext, uri);
            // A decoded prefix is removed from dirPath and the rest is split into segments, which
            // are walked down one findFile call at a time. Empty segments are skipped, such as the
            // empty first one a leading separator produces. Once a lookup returns null,
            // documentFile stays null, so collectVideos returns at once and the list is emitted
            // empty.
            String path = dirPath.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            String[] pathList = path.split(StringDecoder.decode(new byte[]{125}, new byte[]{}));
            for (String part : pathList) {
                if (!TextUtils.isEmpty(part) && documentFile != null) {
                    documentFile = documentFile.findFile(part);
                }
            }
        }
        collectVideos(documentFile, files);
        // Sorts by lastModified in descending order, so a file with time 2000 comes before one
        // with 1000. Files with equal times keep the traversal order, because Collections.sort is
        // stable.
        Collections.sort(files, new Comparator<DocumentFile>() {
            @Override
            public int compare(DocumentFile o1, DocumentFile o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        emitter.onNext(files);
        emitter.onComplete();
    }

    /**
     * onNext consumer, which runs once per load. A null list is ignored. The refresh spinner is
     * stopped only when the adapter already exists.
     */
    private void showVideos(List<DocumentFile> files) throws Exception {
        if (files != null) {
            videoFiles.clear();
            videoFiles.addAll(files);
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private void onRefresh() {
        // Pull-to-refresh callback registered in onCreateView.
        reloadVideos();
    }

    /**
     * Turns on the spinner first so the user sees loading while the Observable runs. The
     * subscription passes through RxLifecycleUtils.bindAutoTransformer(this), and errors are only
     * printed.
     */
    public final void reloadVideos() {
        refreshLayout.setRefreshing(true);
        Observable.create(this::loadVideoFiles)
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(this::showVideos, throwable -> throwable.printStackTrace());
    }

    /**
     * Pre-fills the editor with the current file name. The positive button calls renameFile, and
     * the negative button has a null listener, so it only dismisses the dialog.
     */
    public void showRenameDialog(DocumentFile videoFile, BaseQuickAdapter adapter, int
            position) {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        final EditText editText = new EditText(getActivity());
        editText.setText(videoFile.getName());
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
        inputDialog.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setView(editText)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                    renameFile(videoFile, editText, adapter, position, dialog, which);
                }).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }

    private void renameFile(DocumentFile videoFile, EditText editText, BaseQuickAdapter
            adapter, int position, DialogInterface dialog, int which) {
        // The entered name is trimmed before the rename, and renameTo returns false when the
        // rename fails.
        boolean renameRet = videoFile.renameTo(editText.getText().toString().trim());
        if (renameRet) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The file's URI string is mapped to a storage path by replaceStoragePath, and a
            // decoded substring is removed, so the media scanner receives a path rather than a
            // URI.
            String videoFilePath = MediaFiles.replaceStoragePath(videoFile.getUri().toString
                    ()).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            //通知媒体文件变更
            scanMediaFile(videoFilePath);
            // Only the renamed row is redrawn, not the whole list.
            adapter.notifyItemChanged(position);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Passes an empty MIME array and a null callback, so the scan is started without waiting for
     * or reporting a result.
     */
    public final void scanMediaFile(String videoFilePath) {
        //通知媒体库更新文件
        MediaScannerConnection.scanFile(MeFragment.appContext,
                new String[]{videoFilePath}, new String[]{}, null);
    }

    /**
     * Builds the view the adapter shows when it has no data. If engineType matches the first
     * decoded value, the view gets a plain hint and the link is hidden. Otherwise the hint is HTML
     * built around engineType, and the engine type decides which download handler and link text
     * apply. For wx_video only the hint text is replaced.
     */
    public final void addEmptyView(VideoAdapter adapter, String engineType) {
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout
                .empty_video_layout, null);
        TextView hintTv = emptyView.findViewById(R.id.hintTv);
        TextView linkTv = emptyView.findViewById(R.id.linkTv);
        TextView downBtn = emptyView.findViewById(R.id.downBtn);
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(engineType)) {
            hintTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            linkTv.setVisibility(View.GONE);
        } else {
            linkTv.setVisibility(View.VISIBLE);
            String tips = StringDecoder.decode(new byte[]{}, new byte[]{}) + engineType
                    + StringDecoder.decode(new byte[]{}, new byte[]{});
            String linkStr = "";
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(engineType)) {
                downBtn.setVisibility(View.VISIBLE);
                downBtn.setOnClickListener(this::onDefaultBtnClick);
                linkStr = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.douyin).equals(engineType)) {
                downBtn.setVisibility(View.VISIBLE);
                downBtn.setOnClickListener(this::onDouyinBtnClick);
                linkStr = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.douyin_mini).equals(engineType)) {
                downBtn.setVisibility(View.VISIBLE);
                downBtn.setOnClickListener(this::onDouyinMiniBtnClick);
                linkStr = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else if (getString(R.string.wx_video).equals(engineType)) {
                tips = StringDecoder.decode(new byte[]{}, new byte[]{});
            }
            // When APP.isHuawei is set and SettingsStore.isFlagSet() is false, the button is
            // hidden whichever branch above made it visible.
            if (APP.isHuawei && !SettingsStore.isFlagSet()) {
                downBtn.setVisibility(View.GONE); // 隐藏下载按钮
            }
            hintTv.setText(Html.fromHtml(tips));
            linkTv.setText(linkStr);
            // LinkMovementMethod is what lets links in linkTv respond to taps.
            linkTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The adapter shows this view whenever its data list is empty.
        adapter.setEmptyView(emptyView);
    }

    /**
     * Needs videoAdapter to exist, so it runs at the end of onCreateView. Order matters here: when
     * the argument matches the decoded value, the long-click listener set to confirmDelete is
     * replaced with showItemMenu, so that entry offers rename instead of delete.
     */
    public final void setItemListeners() {
        videoAdapter.setOnItemClickListener((adapter, view, position) -> playItem(adapter, view, position));
        videoAdapter.setOnItemChildClickListener((adapter, view, position) -> openVideoItem(adapter, view, position));
        videoAdapter.setOnItemLongClickListener((adapter, view, position) -> confirmDelete(adapter, view, position));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
            // 特定入口长按显示重命名菜单
            videoAdapter.setOnItemLongClickListener((adapter, view, position) -> showItemMenu(adapter, view, position));
        }
    }

    /**
     * Returns true to consume the long click. Picking any menu entry leads to onRenameItem.
     */
    private boolean showItemMenu(BaseQuickAdapter adapter, View view, int position) {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{}, (dialog, which) -> onRenameItem(position, adapter, dialog, which)).show();
        return true;
    }

    /**
     * The menu index pos is ignored, so the rename always targets the row at position.
     */
    private void onRenameItem(int position, BaseQuickAdapter adapter, DialogInterface dialog, int pos) {
        DocumentFile videoFile = videoFiles.get(position);
        showRenameDialog(videoFile, adapter, position);
    }

    /**
     * Returns true to consume the long click. Only the positive button deletes anything.
     */
    private boolean confirmDelete(BaseQuickAdapter adapter, View view, int position) {
        new AlertDialog.Builder(getActivity()).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (DialogInterface dialog, int pos) -> {
                    deleteItem(position, dialog, pos);
                }).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
        return true;
    }

    /**
     * Deletes the document, then removes the row from the adapter. An exception, for example a
     * position that no longer fits videoFiles, is printed and swallowed.
     */
    private void deleteItem(int position, DialogInterface dialog, int pos) {
        try {
            DocumentFile documentFile = videoFiles.get(position);
            // The return value of delete() is not checked, so the row is removed either way.
            documentFile.delete();
            videoAdapter.remove(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each empty-view button handler only picks its own Constants URL for downloadAndOpen.
     */
    private void onDefaultBtnClick(View btn) {
        downloadAndOpen(Constants.DEFAULT_APP_URL);
    }

    /**
     * Download handler for the douyin engine type, passing DOUYIN_APP_URL.
     */
    private void onDouyinBtnClick(View btn) {
        // 下载并打开 抖音;
        downloadAndOpen(Constants.DOUYIN_APP_URL);
    }

    /**
     * Download handler for the douyin_mini engine type, passing DOUYIN_MINI_APP_URL.
     */
    private void onDouyinMiniBtnClick(View btn) {
        downloadAndOpen(Constants.DOUYIN_MINI_APP_URL);
    }

    /**
     * Order matters here. The arguments are read before the adapter is built, because VideoAdapter
     * needs engineType. setItemListeners runs last, because it needs videoAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scan_video, container, false);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Swiping reloads the whole list from scratch through onRefresh.
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        RecyclerView recyclerView = root.findViewById(R.id.listview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The same decoded key that newInstance used for the directory path.
        dirPath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String engineType = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        videoAdapter = new VideoAdapter(R.layout.item_video, videoFiles, engineType);

        //没数据显示
        addEmptyView(videoAdapter, engineType);

        //添加分隔线
        DividerItemDecoration mDivider = new
                DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // A custom drawable replaces the default divider between rows.
        Drawable drawable = this.getResources().getDrawable(R.drawable.divider, null);
        mDivider.setDrawable(drawable);
        recyclerView.addItemDecoration(mDivider);

        //Bind Adapter
        recyclerView.setAdapter(videoAdapter);

        setItemListeners();

        return root;
    }

    /**
     * Reloads on every resume, so files changed while the fragment was away appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadVideos();
    }

    /**
     * Returns early when APP.isHuawei is set and SettingsStore.isFlagSet() is false, or when the
     * tab is not visible. While dirPath is still null, the path check is skipped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (APP.isHuawei && !SettingsStore.isFlagSet()) {
            return;
        }
        if (!isVisibleToUser) {
            return;
        }
        // If dirPath contains either decoded substring, the user gets a toast and the host's
        // checkRoot is called. The cast requires the host activity to be a ScanVideoActivity.
        if ((dirPath != null) &&
                (dirPath.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                        dirPath.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ((ScanVideoActivity) getActivity()).checkRoot();
        }
    }

    /**
     * Works in two modes. If the directory URI path contains a decoded marker, it looks inside one
     * named child for entries with 32-character names. In each of those it follows a fixed
     * two-level subpath and collects files whose names start with a decoded prefix, with no size
     * or age filter. Otherwise every file in the tree is tested by collectIfVideo.
     */
    public final void collectVideos(DocumentFile dir, final List<DocumentFile> filesCollector) {
        if (dir == null || !dir.exists()) {
            return;
        }
        Queue<DocumentFile> directories = new LinkedList<>();
        directories.add(dir);
        if (dir.getUri().getPath().contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            List<DocumentFile> candidateDirs = new ArrayList<>();
            DocumentFile baseDir = dir.findFile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            DocumentFile[] children = baseDir == null ? null : baseDir.listFiles();
            if (children != null) {
                for (DocumentFile candidateDir : children) {
                    // 只保留名称长度为 32 的条目
                    if (candidateDir.getName().length() == 32) {
                        candidateDirs.add(candidateDir);
                    }
                }
            }
            for (DocumentFile candidateDir : candidateDirs) {
                if (candidateDir == null) {
                    continue;
                }
                DocumentFile subDir = candidateDir.findFile(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (subDir == null) {
                    continue;
                }
                DocumentFile targetDir = subDir.findFile(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (targetDir != null && targetDir.exists()) {
                    for (DocumentFile df : targetDir.listFiles()) {
                        if (df.isFile() && df.getName().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            filesCollector.add(df);
                        }
                    }
                }
            }
        } else {
            // A do-while is enough because the queue always starts with dir. The walk is
            // breadth-first: dir's own files are tested before files in its subdirectories, and so
            // on one level at a time.
            do {
                DocumentFile directory = directories.poll();
                for (DocumentFile df : directory.listFiles()) {
                    if (df.isFile()) {
                        collectIfVideo(df, filesCollector);
                    } else if (df.isDirectory()) {
                        directories.add(df);
                    }
                }
            } while (directories.size() > 0);
        }
    }

    /**
     * A file is kept only if it is larger than 500 KB and was modified within the last 24 hours.
     * It must also not end with either ignored suffix, and it must either end with a decoded
     * suffix or have a non-empty detected MIME type.
     */
    public final void collectIfVideo(DocumentFile file, List<DocumentFile>
            videoCollector) {
        // 1024 * 500 is 512000 bytes, and 1000 * 60 * 60 * 24 is 86400000 ms. A 600 KB file
        // changed 25 hours ago fails the age test, while one changed 2 hours ago passes.
        if (file.length() > 1024 * 500 && (file.lastModified() + (1000 * 60 * 60 * 24) >
                System.currentTimeMillis())) {
            String[] ignoredNames = new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{})};
            boolean ignored = false;
            for (String ignoredName : ignoredNames) {
                if (file.getName().endsWith(ignoredName)) {
                    ignored = true;
                    break;
                }
            }
            if (!ignored) {
                try {
                    if (file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        videoCollector.add(file);
                    } else {
                        // Content sniffing opens a stream through the content resolver. Any
                        // failure, such as an unreadable document, is printed and the file is left
                        // out.
                        String mimeType = FileTypeUtils2.detectMimeType(MeFragment.appContext
                                .getContentResolver().openInputStream(file.getUri()));
                        if (!TextUtils.isEmpty(mimeType)) {
                            videoCollector.add(file);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除所有的视频文件
     */
    public void deleteAll() {
        // Deletes every file in the adapter's data, then clears that list and redraws. If an
        // exception occurs, the loop stops, later files are left in place, and the list is not
        // cleared.
        try {
            if (videoAdapter != null) {
                List<DocumentFile> files = videoAdapter.getData();
                for (DocumentFile file : files) {
                    file.delete();
                }
                files.clear();
                videoAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 下载文件并打开
     */
    public final void downloadAndOpen(String downloadUrl) {
        // The APK name is the absolute value of the URL's hashCode plus a decoded suffix. A later
        // call for the same URL therefore finds the earlier download and opens it without
        // downloading again.
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            File cacheDir = MeFragment.appContext.getExternalCacheDir();
            File apkFile = new File(cacheDir.getPath(), Math.abs(downloadUrl.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (FileUtils.isValidApk(apkFile)) {
                FileUtils.openFileWithIntent(getActivity(), apkFile);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String cacheDir = MeFragment.appContext.getExternalCacheDir().getPath();

        // The progress dialog is updated in inProgress and dismissed in both onError and
        // onResponse.
        final ProgressDialog dialog = LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        OkHttpUtils.get()
                .url(downloadUrl)
                .build()
                .execute(new FileCallBack(cacheDir, Math.abs(downloadUrl.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{})) {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        // progress is a fraction from 0 to 1, and the cast truncates: 0.374
                        // becomes 37.
                        dialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + (int) (progress * 100)
                                + StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a download error the dialog is dismissed and nothing else happens.
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        LoadingDialog.dismissDialog();
                        // The file is opened only if it exists and the fragment is still attached,
                        // since getActivity returns null after detach.
                        if ((response != null) && response.exists() && (null != getActivity())) {
                            FileUtils.openFileWithIntent(getActivity(), response);
                        }
                    }
                });
    }
}
