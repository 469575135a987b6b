/*
 * Lists video files found under a root directory given in the fragment arguments, newest first,
 * and lets the user open, back up, delete or rename them. onCreateView builds the list and
 * adapter, and onResume or a pull-to-refresh calls reloadVideos. reloadVideos wraps loadVideoList
 * in an Observable: loadVideoList runs shell commands on the root path and its unreadable
 * ancestors, scans breadth-first through scanVideos, sorts the results and emits them.
 * onVideosLoaded then refills videoFiles, the list that item clicks, deletes and renames index
 * into by adapter position.
 */
package com.cyrovia.md5.app.see_get.root;

import app.core.StringDecoder;
import app.util2.FileTypeUtils2;
import app.util.ToastUtils;
import app.shell.ShellRunner;
import app.main.file.FileOpener;
import app.rx.lifecycle.RxLifecycleUtils;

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
import com.cyrovia.md5.app.see_get.LowVideoAdapter;
import com.cyrovia.md5.fragment.ScanVideoFragment;
import com.trello.rxlifecycle3.components.support.RxFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RootSeeFragment extends RxFragment {
    public static final String scanTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public SwipeRefreshLayout refreshLayout;
    public LowVideoAdapter adapter;
    /**
     * Holds the current scan results; it is passed to the adapter in onCreateView and is cleared
     * and refilled in place, never reassigned.
     */
    public List<File> videoFiles = new ArrayList<>();
    public String rootPath;


    /**
     * Runs from the delete dialog's positive button; the file is deleted before the row is
     * removed, and any exception, such as a stale position, is only printed.
     */
    private void deleteVideo(int position, DialogInterface dialog, int which) {
        try {
            videoFiles.get(position).delete();
            adapter.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the root path and scan tag under two argument keys; onCreateView reads them back
     * under the same keys, so each pair of keys must stay in step.
     */
    public static RootSeeFragment newInstance(String rootPath, String scanTag) {
        RootSeeFragment fragment = new RootSeeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), rootPath);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), scanTag);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Used when the scan root matches the filter fragment in scanVideos. Files go straight to
     * addVideoIfValid, but a directory is queued only if its path matches one of two patterns and
     * contains none of six excluded fragments, so its subtree is otherwise skipped. It returns
     * false every time, which leaves the listFiles result empty.
     */
    private boolean visitFileFiltered(List<File> files, Queue<File> queue, File childFile) {
        if (childFile.isFile()) {
            addVideoIfValid(childFile, files);
        } else if (childFile.isDirectory()) {
            String filePath = childFile.getPath();
            // 只进入匹配任一规则且不含排除片段的目录
            if ((filePath.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || filePath.matches(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !filePath.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                queue.add(childFile);
            }
        }
        return false;
    }

    /**
     * Unfiltered counterpart of visitFileFiltered: every subdirectory is queued, so the whole tree
     * under the root is walked.
     */
    private boolean visitFile(List<File> files, Queue<File> queue, File childFile) {
        if (childFile.isFile()) {
            addVideoIfValid(childFile, files);
        } else if (childFile.isDirectory()) {
            queue.add(childFile);
        }
        return false;
    }

    /**
     * Runs a shell command on the root path first, then walks up its ancestors. The length check
     * happens before each step up, so the first ancestor whose path is 11 characters or shorter is
     * still visited once. For example, from "/a/b/c/d/e/f" (12 chars) the loop moves to
     * "/a/b/c/d/e" and runs the command if that directory is unreadable, then exits. It also stops
     * at the first readable ancestor or when there is no parent.
     */
    private void loadVideoList(ObservableEmitter<List<File>> emitter) throws Exception {
        ShellRunner.runDefaultCommand(StringDecoder.decode(new byte[]{}, new byte[]{}) + rootPath);
        File dirFile = new File(rootPath);
        while (dirFile.getPath().length() > 11) {
            dirFile = dirFile.getParentFile();
            if (dirFile != null && !dirFile.canRead()) {
                ShellRunner.runDefaultCommand(StringDecoder.decode(new byte[]{}, new byte[]{}) + dirFile.getPath());
            } else {
                break;
            }
        }
        List<File> files = new ArrayList<>();
        scanVideos(new File(rootPath), files);
        // Sorts in descending modification time: a file modified at 2000 ms comes before one
        // modified at 1000 ms.
        Collections.sort(files, (file1, file2) -> {
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() > file2.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        });
        emitter.onNext(files);
        emitter.onComplete();
    }

    /**
     * The adapter null check keeps an early result from touching the view before onCreateView has
     * built the adapter and refresh layout.
     */
    private void onVideosLoaded(List<File> files) throws Exception {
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
     * The new name is trimmed and kept in the same parent directory. On success the media scanner
     * is told about the new path, and the old File in videoFiles is swapped for the new one by
     * equality so that position now shows the renamed file.
     */
    private void renameVideo(File videoFile, EditText et_newname, BaseQuickAdapter adapter, int position, DialogInterface dialog, int which) {
        File newVideo = new File(videoFile.getParent(), et_newname.getText().toString().trim());
        if (videoFile.renameTo(newVideo)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            notifyMediaScanner(newVideo.getAbsolutePath());
            Collections.replaceAll(videoFiles, videoFile, newVideo);
            adapter.notifyItemChanged(position);

        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    private void onRefresh() {
        reloadVideos();
    }


    /**
     * Returning true consumes the long click. The delete itself happens only on the positive
     * button.
     */
    private boolean showDeleteConfirm(BaseQuickAdapter adapter, View view, int position) {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> deleteVideo(position, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
        return true;
    }

    private void onRenameSelected(int position, BaseQuickAdapter adapter, DialogInterface dialog, int which) {
        showRenameDialog(this.videoFiles.get(position), adapter, position);
    }

    /**
     * Replaces showDeleteConfirm as the long-click handler for one scan tag; any chosen item leads
     * to the rename dialog.
     */
    private boolean showItemMenu(BaseQuickAdapter adapter, View view, int position) {
        String[] choiceItems = {};
        new AlertDialog.Builder(getContext())
                .setItems(choiceItems, (dialog, which) -> onRenameSelected(position, adapter, dialog, which))
                .show();
        return true;
    }

    /**
     * Records an analytics event, then opens the file at that adapter position using its name and
     * absolute path.
     */
    private void openVideoFile(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        FileOpener.open(getActivity(), videoFiles.get(position).getName(), videoFiles.get(position).getAbsolutePath());
    }

    /**
     * Bound to clicks on a child view of a row; it records an event and passes the file to
     * ScanVideoFragment.backupVideo.
     */
    private void playVideo(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        ScanVideoFragment.backupVideo(videoFiles.get(position), getActivity());
    }

    /**
     * Breadth-first walk using a queue. listFiles is called only for its filter callback, which
     * adds matching files to result and pushes subdirectories onto the queue. The filter mode is
     * chosen once from the root path and applies to the whole walk. A missing root returns with
     * result untouched.
     */
    public final void scanVideos(File root, List<File> result) {
        if (!root.exists()) {
            return;
        }
        final Queue<File> queue = new LinkedList<File>();
        queue.add(root);
        boolean filter = root.getPath().contains(StringDecoder.decode(new byte[]{}, new byte[]{}));

        if (filter) {
            do {
                File child = queue.poll();
                // 只借助过滤器收集文件和子目录，返回值不使用
                child.listFiles(file -> visitFileFiltered(result, queue, file));
            } while (queue.size() > 0);
        } else {
            do {
                File child = queue.poll();
                // 只借助过滤器收集文件和子目录，返回值不使用
                child.listFiles(file -> visitFile(result, queue, file));
            } while (queue.size() > 0);
        }
    }

    /**
     * Shows the refresh spinner before loading; onVideosLoaded hides it. The lifecycle transformer
     * ties the subscription to this fragment, and errors are only printed, so a failed load leaves
     * the list and spinner as they were.
     */
    public final void reloadVideos() {
        refreshLayout.setRefreshing(true);
        Observable.create(this::loadVideoList)
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(files -> onVideosLoaded(files), throwable -> throwable.printStackTrace());
    }

    /**
     * The edit box starts with the current file name, and nothing is renamed until the positive
     * button calls renameVideo.
     */
    public void showRenameDialog(File videoFile, BaseQuickAdapter adapter, int position) {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        EditText et_newname = new EditText(getActivity());
        et_newname.setText(videoFile.getName());
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setView(et_newname)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> renameVideo(videoFile, et_newname, adapter, position, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }


    /**
     * Asks the system media scanner to index the path so other apps see the renamed file.
     */
    public final void notifyMediaScanner(String path) {
        MediaScannerConnection.scanFile(APP.context, new String[]{path}, null, null);
    }

    /**
     * Shows a plain hint and hides the link when the tag matches one value. For any other tag, the
     * hint is HTML built around the tag, and linkTv is shown with LinkMovementMethod so links in
     * it respond to taps.
     */
    public final void setEmptyView(LowVideoAdapter adapter, String tag) {
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null);
        TextView hintTv = emptyView.findViewById(R.id.hintTv);
        TextView linkTv = emptyView.findViewById(R.id.linkTv);


        TextView downBtn = emptyView.findViewById(R.id.downBtn);

        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(tag)) {
            hintTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            linkTv.setVisibility(View.GONE);
        } else {
            linkTv.setVisibility(View.VISIBLE);
            hintTv.setText(Html.fromHtml(StringDecoder.decode(new byte[]{}, new byte[]{}) + tag + StringDecoder.decode(new byte[]{}, new byte[]{})));
            linkTv.setText("");
            linkTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        adapter.setEmptyView(emptyView);
    }

    /**
     * Order matters here: the conditional second setOnItemLongClickListener overwrites the delete
     * handler set just above it.
     */
    public final void bindItemListeners() {
        adapter.setOnItemClickListener(this::openVideoFile);
        adapter.setOnItemChildClickListener(this::playVideo);
        adapter.setOnItemLongClickListener(this::showDeleteConfirm);
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}))))
            adapter.setOnItemLongClickListener(this::showItemMenu);
    }


    /**
     * Keeps a file only if it is over 512000 bytes, was modified within the last 86400000 ms (24
     * hours), does not end in either of two excluded suffixes, and FileTypeUtils2 reports a
     * non-empty type. For example, a 600000-byte file modified 25 hours ago is rejected on age.
     */
    public final void addVideoIfValid(File childFile, List<File> result) {
        if (childFile.length() > 512000L && childFile.lastModified() + 86400000L > System.currentTimeMillis()
                && !(childFile.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || childFile.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                && !TextUtils.isEmpty(FileTypeUtils2.detectFileType(childFile.getAbsolutePath()))) {
            result.add(childFile);
        }
    }

    /**
     * Reads the arguments written by newInstance; they must be present, since getArguments is used
     * without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_video, container, false);

        refreshLayout = v.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this::onRefresh);
        RecyclerView lv = v.findViewById(R.id.listview);
        lv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rootPath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String tag = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // The adapter is created before bindItemListeners and before any reload, because the
        // listeners and onVideosLoaded both use it.
        adapter = new LowVideoAdapter(R.layout.item_video, videoFiles, tag);
        setEmptyView(adapter, tag);

        DividerItemDecoration dividerItem = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItem.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        lv.addItemDecoration(dividerItem);
        lv.setAdapter(adapter);
        bindItemListeners();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        reloadVideos();
    }
}
