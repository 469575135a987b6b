/*
 * Scans a folder tree for sizeable media files, lists them grouped under the label of the
 * installed app whose package name appears in each path, and lets the user open, back up or delete
 * them. Each resume or pull-to-refresh calls startScan, which reads candidate paths on an io
 * thread through findVideoFiles, passes them through RootScanFragment.sortNewestFirst and rebuilds
 * the shared sections list on the main thread. Tapping a header opens a bottom sheet that walks
 * that package's folder with collectFiles instead. Backup either runs an FFmpeg command pairing
 * the file with a sibling of near-equal duration, or copies it into a share folder.
 */
package com.cyrovia.md5.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.dialog.ApkUpdater;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.ads.VipManager;
import app.util2.Constants;
import app.util2.FileTypeUtils2;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util2.SignatureChecker;
import app.util.ToastUtils;
import app.banner.AdLoader;
import app.main.file.FileOpener;
import app.util.IntentUtils;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.cyrovia.md5.adapter.DownVideoAdapter;
import com.cyrovia.md5.adapter.ScanVideoAdapter;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.see_get.root.RootScanFragment;
import com.cyrovia.md5.model.dao.entity.MySection;
import com.cyrovia.md5.util.HeaderItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class ScanVideoFragment extends Fragment {
    /**
     * Log tag passed to SignatureChecker when timing and tracing a scan.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * The same list instance is handed to ScanVideoAdapter in onCreateView, so updateSections
     * edits it in place and then only needs notifyDataSetChanged.
     */
    public List<MySection> sections = new ArrayList();
    public DownVideoAdapter downVideoAdapter;
    public BottomSheetDialog bottomSheet;
    public ViewGroup bannerContainer;
    /**
     * Holds the subscription of the latest startScan call so onDestroy can cancel it; each new
     * scan overwrites it.
     */
    public Disposable disposable;
    public SwipeRefreshLayout refreshLayout;
    public View rootView;
    public ScanVideoAdapter videoAdapter;
    /**
     * Root passed to startScan and prefix of the per-package folder listed in showBottomSheet.
     */
    public String scanRoot = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a scan still running from delivering to updateSections after the
        // fragment is gone.
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
    }

    /**
     * Fills a LinkedList by recursive descent through collectFiles; declared throwing so it can
     * sit inside an RxJava map step.
     */
    private List listVideoFiles(String str2) throws Exception {
        LinkedList<File> fileList = new LinkedList<>();
        collectFiles(new File(str2), fileList);
        return fileList;
    }

    /**
     * Asks the media scanner to index one path, with no MIME type and no completion callback.
     */
    public static void scanMediaFile(String str) {
        MediaScannerConnection.scanFile(MeFragment.appContext, new String[]{str}, null, null);
    }

    public static void backupVideo(File videoFile, Activity activity) {
        // Usage slot 2 is checked first; once it is reached, only the buy dialog shows and nothing
        // is copied or converted.
        if (new VipManager().isUsageReached(2)) {
            new VipManager().showBuyVipDialog(activity);
            return;
        }
        // Double negation reduces to: the path contains the marker string and isVideoFile rejects
        // it; only then is a paired sibling searched for.
        if (!(!videoFile.getAbsolutePath().contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || FfmpegCommands.isVideoFile(videoFile.getAbsolutePath()))) {
            float videoDuration = FfmpegCommands.getDurationMillis(videoFile.getPath());
            File videoParentFle = videoFile.getParentFile();
            List<File> audioFiles = new ArrayList<>();
            // The filter is used for its side effect of adding every sibling file over 204800
            // bytes (200 KiB) to audioFiles; the returned array is ignored.
            videoParentFle.listFiles(file -> {
                if (file.isFile() && file.length() > 200 * 1024) {
                    audioFiles.add(file);
                    return true;
                }
                return false;
            });
            // Ascending by modification time, so neighbours in the list are files written close
            // together in time.
            Collections.sort(audioFiles, (file1, file2) -> {
                if (file1.lastModified() == file2.lastModified()) {
                    return 0;
                } else if (file1.lastModified() > file2.lastModified()) {
                    return 1;
                } else {
                    return -1;
                }
            });
            // If the file itself is 200 KiB or smaller it was not collected, indexOf gives -1 and
            // the copy path below runs.
            int podcastIndex = audioFiles.indexOf(videoFile);
            int indexInVideoList = -1;
            // Look for a neighbouring file of similar duration, nearest first
            if (podcastIndex >= 0 && podcastIndex < audioFiles.size()) {
                // Probes alternately below and above: for index 3 in a list of 6 it checks 2, 4,
                // 1, 5, 0, then 6, -1 and 7, which isSimilarVideo rejects as out of range.
                for (int i = 1; i < 5; i++) {
                    if (isSimilarVideo(videoDuration, audioFiles, podcastIndex - i)) {
                        indexInVideoList = podcastIndex - i;
                        break;
                    }
                    if (isSimilarVideo(videoDuration, audioFiles, podcastIndex + i)) {
                        indexInVideoList = podcastIndex + i;
                        break;
                    }
                }
            }
            if (indexInVideoList > -1) {
                String subTitleFile = audioFiles.get(indexInVideoList).getAbsolutePath();
                // The FFmpeg call blocks, so it runs on an io thread; the loading dialog covers
                // it, and the output path is scanned into the media store on the main thread.
                Observable.<String>create(emitter -> {
                    String outputPath = PathManager.newOutputPath();
                    FFmpeg.execute(FfmpegCommands.buildTitleCommand(videoFile.getAbsolutePath(), subTitleFile, outputPath));
                    emitter.onNext(outputPath);
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
                        .doFinally(() -> LoadingDialog.dismissDialog())
                        .subscribe(filePath -> {
                            MediaScannerConnection.scanFile(MeFragment.appContext, new String[]{filePath}, null, null);
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }, error -> ToastUtils.showShort(error.getMessage()));
                // Returning here skips the copy and also the usage recording at the end.
                return;
            }
        }
        File shareDir = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }
        File shareFile = new File(shareDir, videoFile.getName());
        // A name that fails the pattern gets a suffix appended before copying.
        if (!videoFile.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            shareFile = new File(shareDir, videoFile.getName() + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        File copy = shareFile;
        // The dialog is only configured here; it is shown after the copy succeeds, so a failed
        // copy shows just the error toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (DialogInterface.OnClickListener) (dialog, which) -> {
            String appName = activity.getResources().getString(R.string.app_name);
            IntentUtils.shareContent(activity, StringDecoder.decode(new byte[]{}, new byte[]{}), "" + appName, StringDecoder.decode(new byte[]{}, new byte[]{}) + Constants.textS, StringDecoder.decode(new byte[]{}, new byte[]{}), null);
        }).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
        new ApkUpdater().addCancelButton(builder, activity);
        // the copy runs off the UI thread; the dialog shows when it is done
        Observable.fromCallable(() -> FileUtils.copyFile(videoFile, copy)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(copied -> {
                    builder.show();
                    scanMediaFile(copy.getAbsolutePath());
                }, error -> ToastUtils.showShort(error.getMessage()));
        // Recorded as soon as the copy is started, not when it finishes.
        new VipManager().recordUsageAsync(2);
    }

    public static boolean isSimilarVideo(float videoDuration, List<File> audioFiles, int index) {
        // Out-of-range indexes return false, which lets backupVideo probe past either end of the
        // list without its own bounds checks.
        if (index < 0 || index >= audioFiles.size()) {
            return false;
        }
        File audioFile = audioFiles.get(index);
        // The sibling counts as a match only if isVideoFile accepts it, isAudioFile rejects it,
        // and its getDurationMillis value differs from the source's by less than 2.
        if (FfmpegCommands.isVideoFile(audioFile.getPath()) && !FfmpegCommands.isAudioFile(audioFile.getPath()) && Math.abs(FfmpegCommands.getDurationMillis(audioFile.getPath()) - videoDuration) < 2) {
            return true;
        }
        return false;
    }

    private void reloadVideos() {
        startScan(this.scanRoot);
    }

    private void onVideoItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A header row opens the per-package sheet; any other row logs an analytics event and
        // opens the file.
        MySection section = (MySection) this.videoAdapter.getItem(position);
        if (section.isHeader) {
            showBottomSheet(section.pkg);
            return;
        }
        MobclickAgent.onEvent(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
        FileOpener.open(getActivity(), section.t.getName(), section.t.getAbsolutePath());
    }

    private void onVideoBackupClick(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
        MySection section2 = (MySection) this.videoAdapter.getItem(position);
        backupVideo(section2.t, getActivity());
    }

    private boolean onVideoDeleteRequested(BaseQuickAdapter adapter, View view, int position) {
        // The position is captured at long-press time and reused when the user confirms.
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MySection section = ScanVideoFragment.getVideoAdapter(ScanVideoFragment.this).getItem(position);
                    section.t.delete();
                    // The file is deleted before the row is removed; a failure is printed and the
                    // list is left as it was.
                    ScanVideoFragment.getVideoAdapter(ScanVideoFragment.this).remove(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
        // Returning true marks the long press as handled.
        return true;
    }

    private boolean collectVideoFile(List videoFiles, File file) {
        if (file.isFile()) {
            // Keeps files over 512000 bytes (500 KiB) whose name ends with neither of the two
            // excluded suffixes and whose type FileTypeUtils2 recognises.
            if (file.length() > 512000L && !file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                if (!file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    if (!TextUtils.isEmpty(FileTypeUtils2.detectFileType(file.getAbsolutePath()))) {
                        videoFiles.add(file);
                    }
                }
            }
        } else {
            if (file.isDirectory()) {
                // Directories recurse through collectFiles, so the whole tree below the starting
                // folder is walked.
                collectFiles(file, videoFiles);
            }
        }
        // Returning false keeps listFiles' own result array empty; the caller's list is filled
        // only by the add above.
        return false;
    }

    private void scanVideos(String dir, ObservableEmitter emiter) throws Exception {
        long start = System.currentTimeMillis();
        // Blocking process read; this runs on the io thread set in startScan, and its duration is
        // logged.
        List<File> videoFiles = findVideoFiles(dir);
        long cost = System.currentTimeMillis() - start;
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + cost);
        // Emits the whole list once, then completes, so updateSections runs a single time per
        // scan.
        emiter.onNext(videoFiles);
        emiter.onComplete();
    }

    private void updateSections(List videoFiles) throws Exception {
        // Rebuilt from scratch on every scan, so earlier rows and headers are dropped.
        this.sections.clear();
        String lastPkg = "";
        for (Object object : videoFiles) {
            File videoFile = (File) object;
            // A header is inserted whenever a file's path lacks the previous package name; if one
            // package's files are not adjacent after sorting, that package gets more than one
            // header.
            if (!TextUtils.isEmpty(lastPkg)) {
                if (!videoFile.getAbsolutePath().contains(lastPkg)) {
                    lastPkg = addAppHeader(videoFile);
                }
            } else {
                // An unknown package makes addAppHeader throw, which ends the scan in the error
                // toast.
                lastPkg = addAppHeader(videoFile);
            }
            MySection homeBean = new MySection(videoFile);
            this.sections.add(homeBean);
        }
        // The banner container is shown only when nothing was found, sharing the space with the
        // empty list.
        if (this.sections.size() > 0) {
            this.bannerContainer.setVisibility(View.GONE);
        } else {
            this.bannerContainer.setVisibility(View.VISIBLE);
        }
        this.videoAdapter.notifyDataSetChanged();
    }

    private void hideRefreshing() throws Exception {
        this.refreshLayout.setRefreshing(false);
    }

    private void onSubscribe(Disposable d) throws Exception {
        this.disposable = d;
        // Shows the spinner as soon as a scan subscribes; hideRefreshing clears it in doFinally on
        // success or error.
        this.refreshLayout.setRefreshing(true);
    }

    public final void collectFiles(File dir, final List<File> videoFiles) {
        // The filter's return value is ignored; matches are gathered by collectVideoFile as it is
        // called for each entry.
        dir.listFiles(file -> {
            return collectVideoFile(videoFiles, file);
        });
    }

    public final void startScan(final String dir) {
        // Chain: scan on io, reorder, deliver to updateSections on the main thread; doOnSubscribe
        // stores the disposable on the caller's thread before the io work starts.
        Observable.<List>create(emitter -> {
            scanVideos(dir, emitter);
        }).map(RootScanFragment::sortNewestFirst).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    hideRefreshing();
                }).doOnSubscribe(disposable -> {
            onSubscribe(disposable);
        })
                .subscribe(this::updateSections, throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    public final void setEmptyView(ScanVideoAdapter adapter) {
        // The link view is hidden, so the empty state shows only the grey hint text.
        View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null);
        TextView hintView = view2.findViewById(R.id.hintTv);
        hintView.setTextColor(Color.GRAY);
        TextView linkView = view2.findViewById(R.id.linkTv);
        linkView.setVisibility(View.GONE);
        hintView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        adapter.setEmptyView(view2);
    }

    public final void showBottomSheet(String pkg2) {
        // The sheet, its list and adapter are built once and reused; later calls only reload the
        // data.
        if (this.bottomSheet == null) {
            this.bottomSheet = new BottomSheetDialog(getActivity());
            View view = LayoutInflater.from(MeFragment.appContext).inflate(R.layout.bottom_sheet, null);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            this.downVideoAdapter = new DownVideoAdapter(R.layout.item_video, new LinkedList<File>(), "");
            this.downVideoAdapter.setOnItemClickListener((adapter, view2, position) -> {
                onSheetItemOpen(adapter, view2, position);
            });
            this.downVideoAdapter.setOnItemChildClickListener((adapter, view2, position) -> {
                onSheetItemBackup(adapter, view2, position);
            });
            recyclerView.setAdapter(this.downVideoAdapter);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
            recyclerView.addItemDecoration(itemDecoration);
            this.bottomSheet.setContentView(view);
        }
        // Lists scanRoot, a separator and the package name off the UI thread; the sheet is shown
        // right away and fills in when the listing arrives.
        Observable.just(this.scanRoot + StringDecoder.decode(new byte[]{}, new byte[]{}) + pkg2).map(pkgPath -> listVideoFiles(pkgPath)).map(RootScanFragment::sortNewestFirst).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(files -> {
            loadSheetList(files);
        });
        this.bottomSheet.show();
    }

    private void loadSheetList(List files) throws Exception {
        this.downVideoAdapter.setNewData(files);
    }

    private void onSheetItemOpen(BaseQuickAdapter adapter, View view, int position) {
        FileOpener.open(getActivity(), this.downVideoAdapter.getItem(position).getName(), this.downVideoAdapter.getItem(position).getAbsolutePath());
        this.bottomSheet.dismiss();
    }

    private void onSheetItemBackup(BaseQuickAdapter adapter, View view, int position) {
        backupVideo(this.downVideoAdapter.getItem(position), getActivity());
        this.bottomSheet.dismiss();
    }

    public final String addAppHeader(File videoFile) throws PackageManager.NameNotFoundException {
        // The package name is the text after the first match of the first pattern and before the
        // first match of the second; a path with no first match throws on index 1.
        String pkg = videoFile.getAbsolutePath().split(StringDecoder.decode(new byte[]{}, new byte[]{}))[1].split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0];
        PackageManager packageManager = MeFragment.appContext.getPackageManager();
        // Throws NameNotFoundException if no installed app has that package, which propagates out
        // of updateSections.
        CharSequence label2 = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA));
        // Header rows carry the app label for display and the package for showBottomSheet.
        this.sections.add(new MySection(true, label2.toString(), pkg));
        return pkg;
    }

    // Reads candidate file paths line by line from the output of an external command
    public final List<File> findVideoFiles(String videoRoot) {
        List<File> videoFiles = new LinkedList<>();
        InputStream inputStream = null;
        try {
            String adbArgs = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), videoRoot, StringDecoder.decode(new byte[]{}, new byte[]{}));

            String[] commandArgs = {};

            // Standard output of the child process is read below, one path per line.
            Process process = Runtime.getRuntime().exec(commandArgs);
            inputStream = process.getInputStream();
            Scanner scanner = new Scanner(inputStream);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                File podcastFile = new File(line);
                SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + podcastFile.getAbsolutePath());
                // A line counts only if it names an existing file whose name fails the exclusion
                // pattern and whose type is recognised.
                if (podcastFile.isFile() && !podcastFile.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    if (!TextUtils.isEmpty(FileTypeUtils2.detectFileType(podcastFile.getAbsolutePath()))) {
                        videoFiles.add(podcastFile);
                    }
                }
            }
            scanner.close();
        } catch (Exception podcastFile) {
            podcastFile.printStackTrace();

        } finally {
            // The stream is closed in finally even if the scanner failed; errors on close are
            // ignored.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception podcastFile2) {

                }
            }
        }
        return videoFiles;
    }

    /**
     * Must run after onCreateView has assigned refreshLayout and videoAdapter; child clicks back
     * up, long presses delete.
     */
    public final void initListener() {
        this.refreshLayout.setOnRefreshListener(() -> {
            reloadVideos();
        });
        this.videoAdapter.setOnItemClickListener((adapter, view, position) -> {
            onVideoItemClick(adapter, view, position);
        });
        this.videoAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            onVideoBackupClick(adapter, view, position);
        });
        this.videoAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            return onVideoDeleteRequested(adapter, view, position);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_scan_video, container, false);
        this.refreshLayout = this.rootView.findViewById(R.id.refreshLayout);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        this.bannerContainer = this.rootView.findViewById(R.id.bannerLl);
        RecyclerView recyclerView = this.rootView.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Wraps the shared sections list, see updateSections.
        this.videoAdapter = new ScanVideoAdapter(this.sections);
        recyclerView.setAdapter(this.videoAdapter);
        setEmptyView(this.videoAdapter);
        // HeaderItemDecoration gets the adapter too, which it needs to tell header rows from file
        // rows.
        HeaderItemDecoration itemDecoration = new HeaderItemDecoration(getContext(), RecyclerView.VERTICAL, this.videoAdapter);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(itemDecoration);
        initListener();
        new AdLoader(getActivity()).showBannerAd(this.bannerContainer);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so files changed while away are picked up.
        startScan(this.scanRoot);
    }

    public static List sortByLastModified(List files) throws Exception {
        Collections.sort((List<File>) files, (file1, file2) -> {
            // Newest first: with file2 at 5000 and file1 at 3000 the result is 2000, placing file1
            // after file2. The long difference is cast to int.
            return (int) (file2.lastModified() - file1.lastModified());
        });
        return files;
    }

    public static List sortByLastModifiedDesc(List files) throws Exception {
        // Sorts the same way as sortByLastModified.
        Collections.sort((List<File>) files, (file1, file2) -> {
            return (int) (file2.lastModified() - file1.lastModified());
        });
        return files;
    }

    /**
     * Static accessor used by the anonymous delete listener to reach the adapter.
     */
    public static ScanVideoAdapter getVideoAdapter(ScanVideoFragment videoFragment) {
        return videoFragment.videoAdapter;
    }
}
