package com.cyrovia.md5.app.parse;

import app.util.DeviceUtil;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.calc.HistoryStore;
import app.calc.JsonRecordStore;
import app.history.model.VideoRecord;
import modules.app.core.parse.event.FileReadyEvent;
import modules.app.core.util.AppToast;
import app.util2.AppUtils;
import app.util2.FileDownloader;
import app.util2.ProgressDialogHelper;
import app.util2.SignatureChecker;
import modules.app.share.FileOpener;
import modules.common.base.manager.ActivityStack;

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

import b.a.h_2;
import b.a.q.b.a_2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.model.dao.entity.VideoInfo;
import com.cyrovia.md5.util.LinearItemDecoration;

import g.c.a.c_2;

import java.io.File;
import java.util.ArrayList;

/**
 * 短视频解析结果对话框
 */
public class ShortVideoRsDialog extends BottomSheetDialogFragment {
    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});

    public ArrayList<VideoInfo> videoList = new ArrayList<>();
    public String videoTitle;
    public CheckBox checkBox;
    public TextView titleView;

    public boolean preferTitle;
    public String defaultLink;
    public int selectedIndex = 0;

    public String selectedLink;

    /**
     * 解析结果
     */
    public SvInfo svInfo;


    private void onPlayClicked(View v) {
        shareTitleAndLink();
    }

    private void onCopyTitleClicked(View v) {
        if (videoTitle != null) {
            AppUtils.copyToClipboard(titleView.getText().toString());
        }
    }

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

    private void onItemClicked(BaseQuickAdapter outer, BaseQuickAdapter adapter, View view, int position) {
        selectedIndex = position;
        outer.notifyDataSetChanged();
        VideoInfo videoInfo = (VideoInfo) outer.getItem(position);
        selectedLink = videoInfo.getLink();
    }

    public static ShortVideoRsDialog newInstance(SvInfo svInfo) {
        Bundle args = new Bundle();
        args.putSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}), svInfo);
        ShortVideoRsDialog fragment = new ShortVideoRsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public final void displayMessage(String s) {
        h_2.G(s)
                .J(a_2.a())
                .S(str -> AppToast.showMessage(str));
    }

    /**
     * 复制到剪贴板
     */
    public final void copyLink() {
        if (!TextUtils.isEmpty(selectedLink)) {
            ClipboardManager clipboardManager = (ClipboardManager) APP.context
                    .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            clipboardManager.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedLink));
            AppToast.showText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        dismiss();
    }


    /**
     * 下载
     */
    public final void download() {
        dismiss();
        if (!TextUtils.isEmpty(selectedLink)) {
            if (AppUtils.shouldPlayDirectly(selectedLink)) {
                new PlayerLauncher(getActivity()).openUrl(selectedLink, videoTitle);
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fullName = buildFileName(selectedLink, preferTitle);
                File file = new File(downloadsDir, StringDecoder.decode(new byte[]{}, new byte[]{}) + fullName);
                String localFilePath = file.getAbsolutePath();
                if (TextUtils.isEmpty(selectedLink)) {
                    AppToast.showMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                final ProgressDialog progressDialog = ProgressDialogHelper
                        .showDialogWithMessage(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                progressDialog.setCancelable(false);
                FileDownloader.getInstance().download(selectedLink, localFilePath, new FileDownloader.DownloadCallback() {
                    private long lastUpdate;

                    private void insertRecord(String path) {
                        HistoryStore historyStore = new HistoryStore();
                        VideoRecord vr = new VideoRecord(defaultLink, path, videoTitle);
                        historyStore.insert(vr);
                    }

                    @Override
                    public void onError() {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        displayMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        ProgressDialogHelper.dismissDialog();
                    }

                    @Override
                    public void onSuccess(File file) {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        ProgressDialogHelper.dismissDialog();
                        if (JsonRecordStore.isFeatureEnabled()) {
                            String[] paths = new String[]{localFilePath};
                            String[] mimeTypes = new String[]{};
                            MediaScannerConnection.scanFile(APP.context, paths, mimeTypes, null);
                        }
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
                            c_2.c().l(new FileReadyEvent(file));
                        }
                    }

                    @Override
                    public void onProgress(int i) {
                        SignatureChecker.log(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + i + StringDecoder.decode(new byte[]{}, new byte[]{}));
                        if (System.currentTimeMillis() - lastUpdate > 1000) {
                            h_2.G(i)
                                    .J(a_2.a())
                                    .S(process -> {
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
        String fullName = fullPath.substring(fullPath.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
        if (fullName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            fullName = fullName.substring(0, fullName.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        if (fullName.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) == false) {
            fullName = DeviceUtil.md5(selectedLink);
            return preferVideoTitle ? fullName + StringDecoder.decode(new byte[]{}, new byte[]{}) : fullName + StringDecoder.decode(new byte[]{}, new byte[]{});
        } else {
            if (fullName.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return fullName;
            } else {
                return Math.abs(fullName.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
            }
        }
    }

    public final void readArguments() {
        if (getArguments() != null) {
            svInfo = (SvInfo) getArguments().getSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ArrayList<VideoInfo> list = svInfo.getvList();
            // 获取视频标题
            videoTitle = svInfo.getTitle();
            if (list != null && list.size() > 0) {
                videoList.addAll(list);
            } else {
                VideoInfo videoInfo = new VideoInfo(svInfo.getVideoUrl(), svInfo.getVideoUrl());
                videoList.add(videoInfo);
            }
            defaultLink = videoList.get(0).getLink();
            selectedLink = defaultLink;
            preferTitle = getArguments().getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        }
    }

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
            AppToast.showText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        checkBox = rootView.findViewById(R.id.checkbox);
        titleView = rootView.findViewById(R.id.titleTv);

        if (!TextUtils.isEmpty(videoTitle)) {
            titleView.setText(videoTitle);
        } else {
            rootView.findViewById(R.id.titleRl).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemDecoration itemDecoration = new LinearItemDecoration.Builder(getActivity())
                .setOffsetRes(R.dimen.margin8)
                .setSize(1f)
                .setColor(Color.LTGRAY)
                .setIncludeLastDivider(false)
                .build();
        recyclerView.addItemDecoration(itemDecoration);

        BaseQuickAdapter<VideoInfo, BaseViewHolder> adapter = new BaseQuickAdapter<VideoInfo, BaseViewHolder>(R.layout.item_parse_rs, videoList) {
            @Override
            public void r(BaseViewHolder helper, VideoInfo item) {
                CheckedTextView v = helper.h(R.id.linkTv);
                v.setText(item.getTitle());
                if (selectedIndex == helper.getAdapterPosition()) {
                    v.setChecked(true);
                } else {
                    v.setChecked(false);
                }
            }
        };

        adapter.m0((BaseQuickAdapter baseQuickAdapter, View view, int position) -> onItemClicked(adapter, baseQuickAdapter, view, position));
        recyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
        if (!TextUtils.isEmpty(selectedLink)) {
            Intent i = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
            i.setData(Uri.parse(selectedLink));
            startActivity(Intent.createChooser(i, StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        dismiss();
    }

    public final void shareTitleAndLink() {
        dismiss();
        if (!TextUtils.isEmpty(selectedLink)) {
            FileOpener.open(APP.context, "" + videoTitle, selectedLink);
        }
    }
}
