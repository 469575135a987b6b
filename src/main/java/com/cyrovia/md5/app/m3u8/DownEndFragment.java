/*
 * Shows the downloads Aria reports as complete, as a list of files that the user can open or
 * delete. loadFile is the single refresh path: it gets the complete tasks in reversed order, keeps
 * only files that exist on disk and are not empty, cancels the records of the rest, and hands the
 * files to the adapter. It runs from initData, whenever the page becomes visible, and on every
 * DownStateEvent. initView creates the adapter, so it has to run before initListener, and
 * showFiles checks for a null adapter when a load finishes early.
 */
package com.cyrovia.md5.app.m3u8;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.main.core.module.m3u8.event.DownStateEvent;
import app.main.file.FileOpener;
import app.rx.lifecycle.RxLifecycleUtils;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.DownVideoAdapter;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class DownEndFragment extends BaseFragment {
    public static final String ARG_POSITION = StringDecoder.decode(new byte[]{}, new byte[]{});

    public RecyclerView recyclerView;
    public DownVideoAdapter adapter;
    /**
     * Backing list handed to the adapter when it is created; each refresh later replaces the
     * adapter's data through setNewData.
     */
    public List<File> files = new ArrayList<>();

    /**
     * Stores the page position in the arguments under ARG_POSITION; onCreate reads it back.
     */
    public static DownEndFragment newInstance(int position) {
        DownEndFragment fragment = new DownEndFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs on the main thread for each DownStateEvent, including the one DownM3u8Service posts
     * after creating a task, so the list is reloaded whenever download state changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downEnd(DownStateEvent end) {
        loadFile();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {//可见时加载数据
            loadFile();
        }
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void initData() {
        loadFile();
    }

    @Override
    public void initListener() {
        //点击播放
        adapter.setOnItemClickListener(this::onItemClick);

        //删除文件
        adapter.setOnItemLongClickListener(this::onItemLongClick);

    }

    /**
     * Logs an analytics event, then opens the clicked row's file by its name and absolute path
     * through this.adapter; the lambda's own adapter parameter is not used.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        FileOpener.open(getActivity(), this.adapter.getItem(position).getName(), this.adapter.getItem(position).getAbsolutePath());
    }

    /**
     * Returns true to consume the long press, so the normal click handler does not also open the
     * file.
     */
    private boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        String[] actions = new String[]{};
        File file = this.adapter.getItem(position);

        new AlertDialog.Builder(getActivity()).setItems(actions, ((dialog, which) -> {
            // Only the first dialog item deletes. The row is removed even when the file is already
            // gone, and the record sweep then runs off the main thread.
            if (which == 0) {
                if (file.exists()) {
                    file.delete();
                }
                this.adapter.remove(position);
                cancelMissingDownloads();
            }
        })).show();
        return true;
    }

    /**
     * 加载下载完成的文件
     */
    public final void loadFile() {
        // The seed value only starts the chain; loadCompleteTasks ignores it and the list is built
        // inside the two map steps.
        Observable.just("")
                .map(this::loadCompleteTasks)
                .map(this::filterExistingFiles)
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(files -> showFiles(files));
    }

    /**
     * A null result from Aria becomes an empty list so that the filter loop always has a list; the
     * order Aria returns is reversed before display.
     */
    private List loadCompleteTasks(String input) throws Exception {
        List<DownloadEntity> tasks = Aria.download(this).getAllCompleteTask();
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        Collections.reverse(tasks);
        return tasks;
    }

    /**
     * Example: with three complete tasks where the second file was deleted outside the app or is
     * zero bytes, two Files come back and the second task is cancelled in Aria, so it is dropped
     * from later loads.
     */
    private List filterExistingFiles(List input) throws Exception {
        List result = new LinkedList();

        for (Object obj : input) {
            DownloadEntity entity = (DownloadEntity) obj;
            String filePath = entity.getFilePath();
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                result.add(file);
            } else {
                Aria.download(this).load(entity.getId()).cancel(true);
            }
        }

        return result;
    }

    /**
     * The adapter is still null if a load finishes before initView has run; those results are
     * simply dropped.
     */
    private void showFiles(List files) throws Exception {
        if (adapter != null) {
            adapter.setNewData(files);
        }
    }

    /**
     * Repeats the existence and size check of filterExistingFiles on a new thread, cancelling
     * records whose files are missing or empty, without touching the displayed list.
     */
    public final void cancelMissingDownloads() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DownloadEntity> tasks = Aria.download(this).getAllCompleteTask();

                for (DownloadEntity entity : tasks) {
                    String filePath = entity.getFilePath();
                    File file = new File(filePath);
                    if (file.exists() && file.length() > 0) {
                    } else {
                        Aria.download(this).load(entity.getId()).cancel(true);
                    }
                }
            }
        }).start();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_m3_u8;
    }

    @Override
    public void initView() {
        // mRootView is the inflated fragment_m3_u8 layout, and the list is shown as a vertical
        // list with a divider drawable between rows.
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter wraps the same files list object that this fragment holds.
        adapter = new DownVideoAdapter(R.layout.item_video, files, StringDecoder.decode(new byte[]{}, new byte[]{}));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(ARG_POSITION);
        }
    }
}
