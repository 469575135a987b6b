/*
 * Lists video files found under a root path, groups them under headers that show the label of the
 * app package each belongs to, and lets the user open, delete or copy them. loadVideos runs
 * findVideoFiles on an io thread and passes the result through RootScanFragment.sortNewestFirst.
 * showScanResults then rebuilds the sections list that videoAdapter shares, adding a header
 * through addPackageSection whenever the package changes. Tapping a header opens a reusable bottom
 * sheet that lists that package's folder, gathered by collectFilesRecursive. Copies go through
 * copyVideoToDirectory, which is gated by VipManager and either joins the file with a neighbour of
 * similar duration through FFmpeg or copies it into a target directory.
 */
package com.cyrovia.md5.app.see_get;

import app.util.IntentUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.ApkUpdater;
import app.util.ToastUtils;
import app.util2.FileTypeUtils2;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util2.SignatureChecker;
import app.util.LoadingDialog;
import app.main.file.FileOpener;
import com.arthenica.mobileffmpeg.FFmpeg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.ScanVideoAdapter;
import com.cyrovia.md5.app.see_get.root.RootScanFragment;
import com.cyrovia.md5.model.dao.entity.MySection;
import com.cyrovia.md5.util.HeaderItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class LowScanFragment extends Fragment {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    public View rootView;

    public SwipeRefreshLayout refreshLayout;
    public Disposable loadDisposable;

    /**
     * The same list instance is handed to videoAdapter in onCreateView, so showScanResults clears
     * and refills it in place and then only needs notifyDataSetChanged; replacing the field would
     * detach the adapter from it.
     */
    public List<MySection> sections = new ArrayList<>();
    public ScanVideoAdapter videoAdapter;
    /**
     * The root every scan starts from; showBottomSheet also appends a decoded separator and a
     * package name to it to find one package's folder.
     */
    public String scanRootPath = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Created lazily on the first header tap and reused afterwards, together with
     * bottomSheetAdapter.
     */
    public BottomSheetDialog bottomSheetDialog;
    public LowVideoAdapter bottomSheetAdapter;



    /**
     * Asks the media scanner to index one path with no MIME type and no completion callback, so
     * the copied file shows up for other apps.
     */
    public static void scanMediaFile(String videoPath) {
        MediaScannerConnection.scanFile(
                APP.context,
                new String[]{videoPath},
                null,
                null
        );
    }


    /**
     * Returns true only when index is inside the list, FfmpegCommands treats the file there as
     * video and not as audio, and its duration differs from videoDuration by less than 2.0. For
     * example, durations 10.0 and 11.5 match, but 10.0 and 12.0 do not.
     */
    public static boolean isSimilarDuration(float videoDuration, List<File> videoFiles, int index) {
        if (index < 0 || index >= videoFiles.size()) return false;
        File target = videoFiles.get(index);
        if (!FfmpegCommands.isVideoFile(target.getPath())) return false;
        if (FfmpegCommands.isAudioFile(target.getPath())) return false;
        float otherDuration = FfmpegCommands.getDurationMillis(target.getPath());
        boolean isSample = Math.abs(otherDuration - videoDuration) < 2.0f;
        return isSample;
    }


    /**
     * Sorts in place, newest first, by reversing the Long.compare arguments. A failure inside the
     * sort is printed and the list is returned in whatever order it was left.
     */
    public static List sortByLastModifiedSafely(List<File> videos) throws Exception {
        try {
            Collections.sort(videos, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Static accessor for the adapter of a given fragment instance.
     */
    public static ScanVideoAdapter getVideoAdapter(LowScanFragment scanFragment) {
        return scanFragment.videoAdapter;
    }


    /**
     * The layout, adapter and decoration must exist before initListener runs, because it attaches
     * listeners to refreshLayout and videoAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scan_video,
                        container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        RecyclerView listview = (RecyclerView) rootView.findViewById(R.id.listview);
        listview.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        videoAdapter = new ScanVideoAdapter(sections);
        listview.setAdapter(videoAdapter);
        setEmptyView(videoAdapter);

        // The decoration receives the adapter as well, presumably so it can treat header rows
        // differently from video rows.
        HeaderItemDecoration decoration = new HeaderItemDecoration(getContext(), DividerItemDecoration.VERTICAL, videoAdapter);
        decoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        // 分隔线
        listview.addItemDecoration(decoration);
        initListener();

        return rootView;
    }

    /**
     * Disposes only the most recent load; an earlier load whose disposable was overwritten by
     * startRefreshing is not disposed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Rescans on every resume, so returning to the fragment also refreshes the list after files
     * are copied or deleted elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadVideos(scanRootPath);
    }

    private void onRefresh() {
        loadVideos(scanRootPath);
    }

    /**
     * A header row opens the bottom sheet for its package name; any other row sends an analytics
     * event and opens its file.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        MySection videoInfo = videoAdapter.getItem(position);
        if (videoInfo.isHeader) {
            showBottomSheet(videoInfo.pkg);
        } else {
            MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            FileOpener.open(getActivity(),
                    videoInfo.t.getName(), videoInfo.t.getAbsolutePath());
        }
    }

    /**
     * Triggered by a child view of a row; getItem assumes the position is a video row, since a
     * header item's file would be passed on as is.
     */
    private void onItemCopyClick(BaseQuickAdapter adpter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        MySection item = videoAdapter.getItem(position);
        copyVideoToDirectory(item.t, getActivity());

    }

    /**
     * position is captured when the long press happens and is used when the user confirms. The
     * method returns true so the long press counts as handled.
     */
    private boolean onDeleteItemLongClick(BaseQuickAdapter adpter, View view, int position) {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Deletes the file on disk first and then removes the row; an
                                    // exception from either step is only printed.
                                    videoAdapter.getItem(position).t.delete();
                                    videoAdapter.remove(position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
        return true;
    }

    /**
     * Copying counts against usage slot 2; once VipManager reports that limit reached, the
     * purchase dialog is shown and nothing is copied.
     */
    public static void copyVideoToDirectory(File videoFile, Activity activity) {
        boolean usageReached = new VipManager().isUsageReached(2);
        if (usageReached) {
            new VipManager().showBuyVipDialog(activity);
            return;
        }

        // The merge path is taken only when the path contains a decoded marker and FfmpegCommands
        // does not see the file itself as video.
        if (videoFile.getAbsolutePath().contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && !FfmpegCommands.isVideoFile(videoFile.getAbsolutePath())) {
            float videoDuration = FfmpegCommands.getDurationMillis(videoFile.getPath());
            File videoParent = videoFile.getParentFile();
            List<File> videoFiles = new ArrayList<>();
            // listFiles is used only for its filter side effect: every regular file over 200 KiB
            // in the same folder is added to videoFiles. If videoFile is itself 200 KiB or
            // smaller, indexOf below returns -1 and the code falls through to a plain copy.
            videoParent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile() && file.length() > 200 * 1024) {
                        videoFiles.add(file);
                        return true;
                    }
                    return false;
                }
            });
            // 按修改时间排序，从小到大
            Collections.sort(videoFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                    } else if (o1.lastModified() > o2.lastModified()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            // The search walks outward from the file's position up to 4 places, checking before
            // and then after at each distance. For index 5 it tries 4, 6, 3, 7, 2, 8, 1 and 9 in
            // that order and stops at the first file with a similar duration.
            int index = videoFiles.indexOf(videoFile);
            int sampleIndex = -1;
            if (index >= 0 && index < videoFiles.size()) {
                int radius = 4;
                for (int i = 1; i < radius + 1; i++) {
                    if (isSimilarDuration(videoDuration, videoFiles, index - i)) {
                        sampleIndex = index - i;
                        break;
                    } else if (isSimilarDuration(videoDuration, videoFiles, index + i)) {
                        sampleIndex = index + i;
                        break;
                    }
                }
            }
            if (sampleIndex > -1) {
                File targetFile = videoFiles.get(sampleIndex);
                String videoUri = targetFile.getAbsolutePath();
                // FFmpeg builds one output from the selected file and its similar-duration
                // neighbour on an io thread, while a loading dialog covers the work. The output is
                // then media-scanned and a toast is shown on the main thread.
                Observable.<String>create(emitter -> {
                    String outputPath = PathManager.newOutputPath();
                    String[] cmd = FfmpegCommands.buildTitleCommand(videoFile.getAbsolutePath(),
                            videoUri, outputPath);
                    FFmpeg.execute(cmd);
                    emitter.onNext(outputPath);
                    emitter.onComplete();
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
                        .doFinally(() -> LoadingDialog.dismissDialog())
                        .subscribe(s -> {
                            MediaScannerConnection.scanFile(APP.context, new String[]{s}, null, null);
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }, throwable -> ToastUtils.showShort(throwable.getMessage()));
                // This branch returns before recordUsageAsync, so a merge does not record a usage.
                return;
            }

        }

        // Target directory named by a decoded path, created with its parents if it does not exist
        // yet.
        File videoDirectory = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));

        if (!videoDirectory.exists()) {
            videoDirectory.mkdirs();
        }
        File destinationFile = new File(videoDirectory, videoFile.getName());
        // A name that does not match the decoded pattern gets a decoded suffix appended, so the
        // destination name can differ from the source name.
        if (!videoFile.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            destinationFile = new File(videoDirectory, videoFile.getName() + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // Effectively final copy of destinationFile, required because the lambdas below capture
        // it.
        File copy = destinationFile;

        // The dialog is only built here; it is shown after the copy succeeds. Its neutral button
        // shares the app name and Constants.shareLink.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String shareValue = activity.getResources().getString(R.string.app_name);
                        IntentUtils.shareContent(activity, StringDecoder.decode(new byte[]{}, new byte[]{}),
                                "" + shareValue, StringDecoder.decode(new byte[]{}, new byte[]{}) + Constants.shareLink, StringDecoder.decode(new byte[]{}, new byte[]{}), null);
                    }
                })
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);

        new ApkUpdater().addCancelButton(builder, activity);

        // the copy runs off the UI thread; the dialog shows when it is done
        Observable.fromCallable(() -> FileUtils.copyFile(videoFile, copy))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(copied -> {
                    builder.show();
                    scanMediaFile(copy.getAbsolutePath());
                }, throwable -> ToastUtils.showShort(throwable.getMessage()));

        // The usage is recorded right after the copy is subscribed, without waiting for it to
        // succeed or fail.
        VipManager itemManager = new VipManager();
        itemManager.recordUsageAsync(2);
    }

    /**
     * Used as a FileFilter body but always returns false, so the array from listFiles stays empty
     * and results arrive only through the videos list. A file is kept if it is over 500 KiB, does
     * not end with either decoded suffix and has a type detected by FileTypeUtils2; directories
     * are walked recursively.
     */
    private boolean collectVideoFile(List<File> videos, File file) {
        if (file.isFile()) {
            if (file.length() > 500 * 1024
                    && !file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !TextUtils.isEmpty(FileTypeUtils2.detectFileType(file.getAbsolutePath()))
            ) {
                videos.add(file);
            }
        } else if (file.isDirectory()) {
            collectFilesRecursive(file, videos);
        }
        return false;
    }


    /**
     * Adds a header before a file whenever its path does not contain the current package string,
     * so grouping depends on list order. Files of one package that are not adjacent get more than
     * one header. If addPackageSection throws, the list stays partly rebuilt and the adapter is
     * not notified.
     */
    private void showScanResults(List videos) throws Exception {
        sections.clear();
        String pkg = "";
        for (File video : (List<File>) videos) {
            if (!TextUtils.isEmpty(pkg)) {
                if (!video.getAbsolutePath().contains(pkg)) {
                    pkg = addPackageSection(video);
                }
            } else {
                pkg = addPackageSection(video);
            }

            sections.add(new MySection(video));
        }
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the subscription so onDestroy can dispose it, and shows the spinner. Called from
     * doOnSubscribe.
     */
    private void startRefreshing(Disposable disposable) throws Exception {
        loadDisposable = disposable;
        refreshLayout.setRefreshing(true);
    }

    private void stopRefreshing() throws Exception {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Times the scan and logs the elapsed milliseconds, then emits the whole list as one item and
     * completes.
     */
    private void emitFiles(String path, ObservableEmitter emitter) throws Exception {
        long start = System.currentTimeMillis();
        List<File> videos = findVideoFiles(path);
        long end = System.currentTimeMillis();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + (end - start));
        emitter.onNext(videos);
        emitter.onComplete();
    }

    /**
     * The child view of a sheet row copies its file and closes the sheet.
     */
    private void onBottomSheetCopyClick(BaseQuickAdapter adpter, View view,
                                                     int position) {
        File item = bottomSheetAdapter.getItem(position);
        copyVideoToDirectory(item, getActivity());
        bottomSheetDialog.dismiss();
    }

    /**
     * A tap on a sheet row opens its file through FileOpener and closes the sheet.
     */
    private void onBottomSheetShareClick(BaseQuickAdapter adpter, View view,
                                                     int position) {
        File item = bottomSheetAdapter.getItem(position);
        FileOpener.open(getActivity(), item.getName(),
                item.getAbsolutePath());
        bottomSheetDialog.dismiss();
    }

    /**
     * The scan and sort run on the io scheduler, and results, errors and spinner changes are
     * delivered on the main thread. An error is shown only as a toast of its message.
     */
    public final void loadVideos(String path) {
        Observable.<List<File>>create(emitter -> emitFiles(path, emitter))
                .map(RootScanFragment::sortNewestFirst)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> stopRefreshing())
                .doOnSubscribe(disposable -> startRefreshing(disposable))
                .subscribe(videoInfos -> showScanResults(videoInfos), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    /**
     * Relies on collectVideoFile for filtering and recursion; the returned array is discarded. If
     * the folder cannot be listed, nothing is added.
     */
    public final void collectFilesRecursive(File file, List<File> videos) {
        file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return collectVideoFile(videos, pathname);
            }
        });
    }

    /**
     * Runs an external process and treats each line of its standard output as a file path. Regular
     * files whose names do not match the decoded pattern and whose type FileTypeUtils2 detects are
     * kept. Any exception is printed, and the files collected so far are returned.
     */
    public final List<File> findVideoFiles(String path) {
        List<File> videos = new LinkedList<>();
        Process process = null;
        InputStream stdout = null;
        try {
            String mounts = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), path,
                    StringDecoder.decode(new byte[]{}, new byte[]{}));

            String[] cpuCmds = {};
            process = Runtime.getRuntime().exec(cpuCmds);
            stdout = process.getInputStream();
            Scanner scanner = new Scanner(stdout);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                File file = new File(line);
                SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + file.getAbsolutePath());
                if (file.isFile()) {
                    if (!file.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))
                            && !TextUtils.isEmpty(FileTypeUtils2.detectFileType(file.getAbsolutePath()))) {
                        videos.add(file);
                    }
                }
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the stream is closed here; the process handle is not destroyed.
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (Exception e) {
                }
            }
        }

        return videos;
    }

    public final void initListener() {
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        LowScanFragment.this.onRefresh();
                    }
                }
        );
        videoAdapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        videoAdapter.setOnItemChildClickListener((adapter, view, position) -> onItemCopyClick(adapter, view, position));
        videoAdapter.setOnItemLongClickListener((adapter, view, position) -> onDeleteItemLongClick(adapter, view, position));
    }

    /**
     * Shown by the adapter when sections is empty; the link text is hidden and the hint gets
     * decoded text in gray.
     */
    public final void setEmptyView(ScanVideoAdapter videoAdapter1) {

        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null);
        TextView hintTv = emptyView.findViewById(R.id.hintTv);
        hintTv.setTextColor(Color.GRAY);
        TextView linkTv = emptyView.findViewById(R.id.linkTv);
        linkTv.setVisibility(View.GONE);
        hintTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        videoAdapter1.setEmptyView(emptyView);
    }

    /**
     * The package name is the part of the path after the first decoded separator and before the
     * next decoded delimiter. A path without that separator makes spliter[1] throw, and a package
     * that is not installed throws NameNotFoundException. The header stores both the app label and
     * the raw package name, which onItemClick passes to showBottomSheet.
     */
    public final String addPackageSection(File file) throws PackageManager.NameNotFoundException {
        String[] spliter = file.getAbsolutePath().split(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String packageStr = spliter[1].split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0];
        PackageManager pm = APP.context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(packageStr, PackageManager.GET_META_DATA);
        CharSequence packageLabel = pm.getApplicationLabel(ai);
        sections.add(new MySection(true, packageLabel.toString(), packageStr));
        return packageStr;
    }

    /**
     * Walks the folder recursively; failures are printed and give an empty or partial list instead
     * of an error.
     */
    private List listVideoFiles(String prefix) throws Exception {
        List<File> files = new LinkedList<>();
        try {
            collectFilesRecursive(new File(prefix), files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Replaces the sheet adapter's data with the new list; it must run on the main thread, as
     * showBottomSheet arranges.
     */
    private void setSheetItems(List videos) throws Exception {
        bottomSheetAdapter.setNewData(videos);
    }

    /**
     * Same newest-first in-place sort as sortByLastModifiedSafely, but an exception from the sort
     * propagates to the caller.
     */
    public static List sortByLastModified(List<File> videos) throws Exception {
        Collections.sort(videos, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        return videos;
    }

    /**
     * The dialog and its adapter are built once and reused; later calls only reload the data.
     */
    public final void showBottomSheet(String prefix) {

        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(getActivity());
            View sheetView = LayoutInflater.from(APP.context).inflate(R.layout.bottom_sheet, null);

            RecyclerView bottomList = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
            bottomList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

            bottomSheetAdapter = new LowVideoAdapter(R.layout.item_video, new LinkedList(), "");
            bottomSheetAdapter.setOnItemClickListener((adapter, view, position) -> onBottomSheetShareClick(adapter, view, position));
            bottomSheetAdapter.setOnItemChildClickListener((adapter, view, position) -> onBottomSheetCopyClick(adapter, view, position));
            bottomList.setAdapter(bottomSheetAdapter);
            DividerItemDecoration divider = new DividerItemDecoration(
                    getContext(),
                    DividerItemDecoration.VERTICAL
            );
            divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));
            bottomList.addItemDecoration(divider);
            bottomSheetDialog.setContentView(sheetView);
        }
        // The folder path is scanRootPath, a decoded separator and the package name. It is listed
        // and sorted on io, then handed to setSheetItems on the main thread.
        Observable.just(scanRootPath + StringDecoder.decode(new byte[]{}, new byte[]{}) + prefix)
                .map(s -> listVideoFiles(s)).map(RootScanFragment::sortNewestFirst)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoInfos -> setSheetItems(videoInfos),
                        throwable -> ToastUtils.showShort(throwable.getMessage()));

        // The sheet is shown at once, so it may appear with the previous package's items until the
        // new list arrives.
        bottomSheetDialog.show();
    }
}
