/*
 * Shows stored video records in a pull-to-refresh list and lets the user open, delete or copy
 * them. loadVideos reads up to 1000 records from HistoryStore into videoList, the same list object
 * the adapter was built with, then notifies the adapter. It runs on every onResume and on each
 * refresh gesture. Each row shows getThumbnail as its name, plus the size and modification time of
 * the file at getPath. A tap passes both values to FileOpener. A long press leads to
 * onItemMenuClick, where choice 0 deletes the file and its row and choice 1 copies getThumbnail.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import com.bumptech.glide.Glide;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.calc.HistoryStore;
import app.history.model.VideoRecord;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.main.file.FileOpener;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShortVideoListFrag extends RxFragment {
    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});

    public SwipeRefreshLayout refreshLayout;
    public BaseQuickAdapter<VideoRecord, BaseViewHolder> adapter;

    /**
     * Click and menu handlers index this list directly with adapter positions, so it must match
     * what is displayed.
     */
    public List<VideoRecord> videoList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_scan_video, container, false);
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        RecyclerView videoListVw = contentView.findViewById(R.id.listview);
        videoListVw.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false));


        adapter = new BaseQuickAdapter<VideoRecord, BaseViewHolder>(R.layout.item_short_video, videoList) {
            // One formatter per adapter instance, reused for every row bind.
            public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

            @Override
            public void convert(BaseViewHolder holder, VideoRecord item) {
                ImageView thumbIv = holder.getView(R.id.img);
                TextView nameTv = holder.getView(R.id.nameTv);
                nameTv.setText(item.getThumbnail());

                // Size and time come from the file on disk, not from the record. A missing file
                // reports length 0 and time 0.
                File f = new File(item.getPath());
                holder.setText(R.id.sizeTv, FileUtils.formatFileSize(f.length()))
                        .setText(R.id.timeTv, dateFormat.format(new Date(f.lastModified())));

                Glide.with(mContext)
                        .load(f).placeholder(R.mipmap.default_img)
                        .centerCrop().into(thumbIv);
            }
        };
        // Must come after the adapter is created, because showEmptyView calls
        // adapter.setEmptyView.
        showEmptyView();

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        videoListVw.addItemDecoration(dividerItemDecoration);
        videoListVw.setAdapter(adapter);
        setListeners();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadVideos();
    }

    private void onRefresh() {
        loadVideos();
    }

    public final void loadVideos() {
        Observable.<List<VideoRecord>>create(emitter -> {
                    // Each load returns at most 1000 records.
                    List<VideoRecord> videoRecords = new HistoryStore().loadRecords(1000);
                    emitter.onNext(videoRecords);
                    emitter.onComplete();
                }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(list -> onVideosLoaded(list));
    }

    /**
     * Clearing before addAll makes a reload replace the rows instead of appending. The refresh
     * spinner is stopped only when the adapter exists.
     */
    private void onVideosLoaded(List list) throws Exception {
        videoList.clear();
        videoList.addAll(list);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    public final void showEmptyView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null, false);
        TextView tv = view.findViewById(R.id.hintTv);
        TextView linkTv = view.findViewById(R.id.linkTv);
        TextView downBtn = view.findViewById(R.id.downBtn);
        tv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The shared empty layout is reused here with only its hint text, so the link and download
        // views are hidden.
        linkTv.setVisibility(View.GONE);
        downBtn.setVisibility(View.GONE);
        adapter.setEmptyView(view);
    }

    public final void setListeners() {
        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onItemClick(baseQuickAdapter, view, i));

        adapter.setOnItemLongClickListener((baseQuickAdapter, view, i) -> onItemLongClick(baseQuickAdapter, view, i));
    }

    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int pos) {

        VideoRecord record = videoList.get(pos);
        FileOpener.open(getActivity(), record.getThumbnail(), record.getPath());
    }

    private boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int pos) {
        // Returning true consumes the long press so it does not also fire as a tap.
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{}, (dialog, which) -> onItemMenuClick(pos, dialog, which))
                .show();
        return true;
    }

    private void onItemMenuClick(int pos, DialogInterface dialog, int which) {
        if (which == 0) {
            try {
                File f = new File(videoList.get(pos).getPath());
                // The delete result is ignored, so the row is removed even if the file stays on
                // disk. An exception, such as one from a stale position, skips the removal and is
                // only printed.
                f.delete();

                adapter.remove(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (which == 1) {
            // Copies the same getThumbnail value that the row shows as its name.
            AppUtils.copyToClipboard(videoList.get(pos).getThumbnail());
        }
    }
}
