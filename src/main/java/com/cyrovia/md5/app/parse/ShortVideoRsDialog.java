/*
 * Shows a parsed short video as a bottom sheet: a title row, a list of candidate links, and
 * actions to open, copy, download or play the chosen link. onCreateView runs readArguments, then
 * initViews, then bindListeners, in that order, because each step reads state the one before it
 * sets. Row clicks update selectedIndex and selectedLink, and every action acts on selectedLink. A
 * download either goes to PlayerLauncher or is saved into the public Downloads folder, with
 * throttled progress updates. A finished download triggers a media scan when that is enabled, then
 * either a history record or a FileReadyEvent.
 */
package com.cyrovia.md5.app.parse;

import app.util.DeviceUtil;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.calc.HistoryStore;
import app.calc.JsonRecordStore;
import app.history.model.VideoRecord;
import app.video.core.feature.event.FileReadyEvent;
import app.util.ToastUtils;
import app.util2.AppUtils;
import app.download.DownloadUtil;
import app.util.LoadingDialog;
import app.util2.SignatureChecker;
import app.main.file.FileOpener;
import app.base.common.activity.ActivityStack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;
import com.cyrovia.md5.util.LinearItemDecoration;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * 短视频解析结果对话框
 */
public class ShortVideoRsDialog extends BottomSheetDialogFragment {
    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Backs the adapter directly and is filled by readArguments; entry 0 supplies defaultLink.
     */
    public ArrayList<SimpleEntity> videoList = new ArrayList<>();
    public String videoTitle;
    public CheckBox checkBox;
    public TextView titleView;

    /**
     * Read from the arguments with a default of false and passed to buildFileName, where it
     * chooses between the two suffixes.
     */
    public boolean preferTitle;
    public String defaultLink;
    /**
     * The row whose CheckedTextView convert marks checked; it starts at 0 to match selectedLink
     * starting at the first entry.
     */
    public int selectedIndex = 0;

    /**
     * The link that copy, open, play and download act on; readArguments sets it to defaultLink,
     * and row clicks replace it.
     */
    public String selectedLink;

    /**
     * 解析结果
     */
    public SvInfo svInfo;


    private void onPlayClicked(View v) {
        shareTitleAndLink();
    }

    /**
     * Copies the text currently shown, which may be the shortened title set by the checkbox,
     * rather than videoTitle itself; videoTitle only gates the copy.
     */
    private void onCopyTitleClicked(View v) {
        if (videoTitle != null) {
            AppUtils.copyToClipboard(titleView.getText().toString());
        }
    }

    /**
     * When checked and the title contains the separator, only the part before its first occurrence
     * is shown; a title without it keeps its current text. Unchecking restores the full
     * videoTitle.
     */
    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String title = svInfo.getTitle();
            if (title != null && title.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                titleView.setText(title.split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0]);
            }
        } else {
            titleView.setText(videoTitle);
        }
    }

    /**
     * outer is the adapter built in initViews; notifyDataSetChanged rebinds every row so convert
     * moves the check mark to the new selectedIndex.
     */
    private void onItemClicked(BaseQuickAdapter outer, BaseQuickAdapter adapter, View view, int position) {
        selectedIndex = position;
        outer.notifyDataSetChanged();
        SimpleEntity videoInfo = (SimpleEntity) outer.getItem(position);
        selectedLink = videoInfo.getLink();
    }

    /**
     * Only svInfo goes into the arguments, under the key readArguments reads back, so the boolean
     * read there falls back to false unless it is added elsewhere.
     */
    public static ShortVideoRsDialog newInstance(SvInfo svInfo) {
        Bundle args = new Bundle();
        args.putSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}), svInfo);
        ShortVideoRsDialog fragment = new ShortVideoRsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delivers the toast on the main thread through observeOn, so the download callbacks can call
     * it.
     */
    public final void displayMessage(String s) {
        Observable.just(s)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(str -> ToastUtils.showShort(str));
    }

    /**
     * 复制到剪贴板
     */
    public final void copyLink() {
        // An empty link skips the copy and its toast, but the sheet is dismissed either way.
        if (!TextUtils.isEmpty(selectedLink)) {
            ClipboardManager clipboardManager = (ClipboardManager) APP.context
                    .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            clipboardManager.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedLink));
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        dismiss();
    }


    /**
     * 下载
     */
    public final void download() {
        // Dismisses before acting. Links accepted by isValidName go to PlayerLauncher with the
        // title instead of being downloaded.
        dismiss();
        if (!TextUtils.isEmpty(selectedLink)) {
            if (AppUtils.isValidName(selectedLink)) {
                new PlayerLauncher(getActivity()).openUrl(selectedLink, videoTitle);
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The saved path is the Downloads folder plus a fixed prefix plus the name from
                // buildFileName; localFilePath is captured by the callback for scanning and
                // history.
                String fullName = buildFileName(selectedLink, preferTitle);
                File file = new File(downloadsDir, StringDecoder.decode(new byte[]{}, new byte[]{}) + fullName);
                String localFilePath = file.getAbsolutePath();
                if (TextUtils.isEmpty(selectedLink)) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                // Made non-cancellable so it stays up until onError or onSuccess calls
                // LoadingDialog.dismissDialog.
                final ProgressDialog progressDialog = LoadingDialog
                        .showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                progressDialog.setCancelable(false);
                DownloadUtil.getInstance().downloadFile(selectedLink, localFilePath, new DownloadUtil.DownloadCallback() {
                    // Starts at 0, so the first progress report always passes the one-second
                    // check.
                    private long lastUpdate;

                    // Records defaultLink (the first list entry, not necessarily the selected one)
                    // together with the saved path and title.
                    private void insertRecord(String path) {
                        HistoryStore historyStore = new HistoryStore();
                        VideoRecord vr = new VideoRecord(defaultLink, path, videoTitle);
                        historyStore.insert(vr);
                    }

                    @Override
                    public void onError() {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        displayMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void onSuccess(File file) {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        LoadingDialog.dismissDialog();
                        // Scans only the downloaded file; null MIME types let the scanner infer
                        // the type from the file.
                        if (JsonRecordStore.isFeatureEnabled()) {
                            String[] paths = new String[]{localFilePath};
                            String[] mimeTypes = null;
                            MediaScannerConnection.scanFile(APP.context, paths, mimeTypes, null);
                        }
                        // If ParseVideoActivity is in the stack, it is notified through EventBus.
                        // Otherwise the history insert runs on a new thread, only when defaultLink
                        // is non-empty, and a toast is shown.
                        Activity parseVideoActivity = ActivityStack.getInstance().findActivity(ParseVideoActivity.class);
                        if (parseVideoActivity == null) {
                            // 本地解析历史添加下载后的记录
                            if (!TextUtils.isEmpty(defaultLink)) {
                                // 新开线程执行插入
                                new Thread(() -> insertRecord(localFilePath)).start();
                            }
                            displayMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        } else {
                            // 通知解析页面
                            EventBus.getDefault().post(new FileReadyEvent(file));
                        }
                    }

                    @Override
                    public void onProgress(int i) {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + i + StringDecoder.decode(new byte[]{}, new byte[]{}));
                        // Limits dialog updates to about once a second. For example, reports at 0
                        // ms, 400 ms and 1200 ms update the dialog at 0 and 1200 only; every
                        // report is still logged.
                        if (System.currentTimeMillis() - lastUpdate > 1000) {
                            Observable.just(i)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(process -> {
                                        // setMessage runs on the main thread and is wrapped so
                                        // that an exception there is printed instead of thrown.
                                        try {
                                            progressDialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + process + StringDecoder.decode(new byte[]{}, new byte[]{}));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                            lastUpdate = System.currentTimeMillis();
                        }
                    }
                });
            }
        }
    }

    @NonNull
    public final String buildFileName(String fullPath, boolean preferVideoTitle) {
        // Takes the segment after the last separator, then cuts it at the first occurrence of a
        // second marker.
        String fullName = fullPath.substring(fullPath.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
        if (fullName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            fullName = fullName.substring(0, fullName.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        // A name lacking the third marker is replaced by the md5 of selectedLink, not of fullPath,
        // plus one of two suffixes chosen by preferVideoTitle.
        if (fullName.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) == false) {
            fullName = DeviceUtil.md5(selectedLink);
            return preferVideoTitle ? fullName + StringDecoder.decode(new byte[]{}, new byte[]{}) : fullName + StringDecoder.decode(new byte[]{}, new byte[]{});
        } else {
            // A name matching the pattern is kept as it is; otherwise it becomes the absolute hash
            // code plus a suffix. Math.abs(Integer.MIN_VALUE) stays negative, so that one hash
            // keeps its minus sign.
            if (fullName.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return fullName;
            } else {
                return Math.abs(fullName.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
            }
        }
    }

    /**
     * With no arguments, every field keeps its default: the list stays empty and selectedLink
     * stays null, so the actions only dismiss.
     */
    public final void readArguments() {
        if (getArguments() != null) {
            svInfo = (SvInfo) getArguments().getSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ArrayList<SimpleEntity> list = svInfo.getvList();
            // 获取视频标题
            videoTitle = svInfo.getTitle();
            // An empty or null link list falls back to one entry built from getVideoUrl for both
            // constructor arguments, so get(0) below always has an entry.
            if (list != null && list.size() > 0) {
                videoList.addAll(list);
            } else {
                SimpleEntity videoInfo = new SimpleEntity(svInfo.getVideoUrl(), svInfo.getVideoUrl());
                videoList.add(videoInfo);
            }
            defaultLink = videoList.get(0).getLink();
            selectedLink = defaultLink;
            preferTitle = getArguments().getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        }
    }

    /**
     * Must run after initViews, because checkBox is assigned there.
     */
    public final void bindListeners(View rootView) {
        rootView.findViewById(R.id.openTv).setOnClickListener(v -> openWithChooser());
        rootView.findViewById(R.id.copyTv).setOnClickListener(v -> copyLink());
        rootView.findViewById(R.id.downTv).setOnClickListener(v -> download());
        rootView.findViewById(R.id.playTv).setOnClickListener(v -> onPlayClicked(v));
        rootView.findViewById(R.id.copyIv).setOnClickListener(v -> onCopyTitleClicked(v));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
    }

    public final void initViews(View rootView) {
        if (videoList == null) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        checkBox = rootView.findViewById(R.id.checkbox);
        titleView = rootView.findViewById(R.id.titleTv);

        // An empty or null title hides the whole title row.
        if (!TextUtils.isEmpty(videoTitle)) {
            titleView.setText(videoTitle);
        } else {
            rootView.findViewById(R.id.titleRl).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Adds dividers of size 1 in light gray with an offset from margin8, and no divider after
        // the last row.
        RecyclerView.ItemDecoration itemDecoration = new LinearItemDecoration.Builder(getActivity())
                .setOffsetRes(R.dimen.margin8)
                .setSize(1f)
                .setColor(Color.LTGRAY)
                .setIncludeLastDivider(false)
                .build();
        recyclerView.addItemDecoration(itemDecoration);

        BaseQuickAdapter<SimpleEntity, BaseViewHolder> adapter = new BaseQuickAdapter<SimpleEntity, BaseViewHolder>(R.layout.item_parse_rs, videoList) {
            @Override
            public void convert(BaseViewHolder helper, SimpleEntity item) {
                CheckedTextView v = helper.getView(R.id.linkTv);
                v.setText(item.getTitle());
                // Exactly the row at selectedIndex is checked; every other rebound row is
                // explicitly unchecked, so recycled views don't keep a stale check.
                if (selectedIndex == helper.getAdapterPosition()) {
                    v.setChecked(true);
                } else {
                    v.setChecked(false);
                }
            }
        };

        // The adapter itself is passed as outer so onItemClicked can refresh it and read the
        // clicked item.
        adapter.setOnItemClickListener((BaseQuickAdapter baseQuickAdapter, View view, int position) -> onItemClicked(adapter, baseQuickAdapter, view, position));
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated first so that initViews and bindListeners can look up its children.
        View rootView = inflater.inflate(R.layout.short_video_parse_rs, container, false);
        // 获取参数
        readArguments();
        // 初始化视图
        initViews(rootView);
        // 绑定监听
        bindListeners(rootView);
        return rootView;
    }

    /**
     * 调用系统选择列表选择打开方式
     */
    public final void openWithChooser() {
        // Builds an intent from a fixed action with the link as its data URI and shows the system
        // chooser; the sheet is dismissed even when the link is empty.
        if (!TextUtils.isEmpty(selectedLink)) {
            Intent i = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
            i.setData(Uri.parse(selectedLink));
            startActivity(Intent.createChooser(i, StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        dismiss();
    }

    /**
     * Dismisses first. The "" + videoTitle concatenation turns a null title into the text "null"
     * rather than passing null.
     */
    public final void shareTitleAndLink() {
        dismiss();
        if (!TextUtils.isEmpty(selectedLink)) {
            FileOpener.open(APP.context, "" + videoTitle, selectedLink);
        }
    }
}
