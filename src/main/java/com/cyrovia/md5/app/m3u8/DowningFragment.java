/*
 * Shows unfinished m3u8 downloads from Aria in a vertical list and lets the user pause, resume or
 * delete them. initView builds the adapter. initData and each visible hint reload the list through
 * an Rx query of not-complete tasks. initListener wires a tap to toggling a task and a long press
 * to a delete dialog. Task callbacks log the task and swap its entity into matching rows, while
 * completion reloads the whole list. Toggling starts DownM3u8Service when it is not running, and
 * deleting the only remaining row stops it.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.m3u8.M3u8Helper;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.PackageUtil;
import app.util.ToastUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.util.ArrayList;
import java.util.List;

public class DowningFragment extends BaseFragment {
    public static final String ARG_POSITION = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public RecyclerView recyclerView;
    public M3u8DownAdapter adapter;
    /**
     * The initial backing list handed to the adapter; later loads go through the adapter's
     * setNewData instead.
     */
    public List<DownloadEntity> entities = new ArrayList<>();

    /**
     * 实例化
     *
     * @return 实例
     */
    public static DowningFragment newInstance(int param1) {
        // Stores param1 in the arguments bundle under ARG_POSITION so it survives fragment
        // recreation.
        DowningFragment fragment = new DowningFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, param1);
        fragment.setArguments(args);
        return fragment;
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
    public boolean useEventBus() {
        return false;
    }

    @Override
    public void initView() {
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false));

        //添加分割线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter must exist before initListener and refreshItem run, since both use it
        // without a null check.
        adapter = new M3u8DownAdapter(entities);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        loadTasks();
    }

    @Override
    public void initListener() {
        //切换
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> toggleDownload(baseQuickAdapter,
                view, position));
        //移除
        adapter.setOnItemLongClickListener((baseQuickAdapter, view, position) -> confirmRemove(baseQuickAdapter,
                view, position));
    }

    private void toggleDownload(@NonNull BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // The entity's key is needed both for the resume option and as the extra passed to the
        // service below.
        DownloadEntity entity = adapter.getItem(position);
        String key = entity.getKey();
        // 状态为 4 时暂停，否则继续下载
        if (entity.getState() == 4) {
            // A task in state 4 is stopped; a task in any other state is resumed with an m3u8 VOD
            // option built from its key.
            Aria.download(this)
                    .load(entity.getId())
                    .stop();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            Aria.download(this)
                    .load(entity.getId())
                    .m3u8VodOption(new M3u8Helper().createOption(key))
                    .resume();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // The service is started only when it is not already running, and it receives the task key
        // as an extra. On Android O and later a background start must use startForegroundService.
        if (!PackageUtil.isServiceRunning(APP.context, DownM3u8Service.class.getName())) {
            Intent service = new Intent(getActivity(), DownM3u8Service.class);
            service.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), key);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(service);
            } else {
                getActivity().startService(service);
            }
        }
    }

    //移除任务
    private boolean confirmRemove(@NonNull BaseQuickAdapter baseQuickAdapter, View view, int position) {
        DownloadEntity entity = adapter.getItem(position);
        // The negative button has no listener, so it only dismisses the dialog and the task is
        // kept.
        new AlertDialog.Builder(getActivity())
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> removeTask(entity, position, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();

        // Returning true consumes the long press so it does not also fire the item click.
        return true;
    }

    /**
     * 删除
     */
    private void removeTask(@NonNull DownloadEntity entity, int position, DialogInterface dialog, int which) {
        // The count is read before adapter.remove shrinks it, so a value of 1 means the row being
        // deleted is the last one. For example, with one row left, deleting it cancels the task,
        // stops the service and leaves the list empty. With two rows, the service keeps running.
        int count = adapter.getItemCount();
        Aria.download(this)
                .load(entity.getId())
                .cancel(true);
        if (count == 1) {
            PackageUtil.stopService(getActivity(), DownM3u8Service.class);
        }

        adapter.remove(position);
    }

    //查询未完成的任务
    private void queryNotCompleteTasks(@NonNull ObservableEmitter<List<DownloadEntity>> emitter) throws Exception {
        List<DownloadEntity> data = Aria.download(this).getAllNotCompleteTask();
        // RxJava 2 rejects null in onNext, so a null result becomes an empty list, which then
        // clears the adapter.
        emitter.onNext(data == null ? new ArrayList<>() : data);
        emitter.onComplete();
    }

    /**
     * 加载数据列表
     */
    public final void loadTasks() {
        // The compose step binds the stream to this fragment through RxLifecycleUtils before
        // refreshList receives the list.
        Observable.create(this::queryNotCompleteTasks)
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(this::refreshList);
    }

    private void refreshList(@NonNull List<DownloadEntity> list) throws Exception {
        // setUserVisibleHint can call loadTasks before initView has built the adapter, and in that
        // case the result is dropped.
        if (adapter != null) {
            adapter.setNewData(list);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration happens in onCreate, earlier than initView, so this fragment is registered
        // with Aria before its adapter exists.
        super.onCreate(savedInstanceState);
        //注册下载监听
        Aria.download(this).register();
    }

    /**
     * Each task callback like this one logs the task and passes it to refreshItem, which replaces
     * the matching row in place without reloading the list.
     */
    public void onTaskRunning(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task.isComplete()
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + task.getState());
        refreshItem(task);
    }

    public void onTaskPre(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));
        refreshItem(task);
    }

    public void onTaskResume(DownloadTask task) {
        Log.d(
                TAG,
                StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));
        refreshItem(task);
    }

    public void onTaskStart(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));

        refreshItem(task);
    }

    public void onTaskStop(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));

        refreshItem(task);
    }

    public void onTaskCancel(DownloadTask task) {
        Log.d(
                TAG,
                StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));

        refreshItem(task);
    }

    public void onTaskFail(DownloadTask task, Exception e) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}) + e + StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A toast with the message appears only for a non-null exception, but the row is refreshed
        // either way.
        if (e != null) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + e.getMessage());
        }
        refreshItem(task);
    }

    //任务完成，重新加载列表
    public void onTaskComplete(DownloadTask task) {
        Log.d(
                TAG,
                StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Instead of refreshing one row, this reruns the not-complete query so the finished task
        // can drop out of the list.
        loadTasks();
    }

    //可见时重新加载列表
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + isVisibleToUser + StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only becoming visible triggers a reload; hiding leaves the current rows as they are.
        if (isVisibleToUser) {
            loadTasks();
        }
    }

    /**
     * 刷新item
     */
    public final void refreshItem(DownloadTask task) {
        if (task == null) return;
        // Rows are matched by key rather than by position, because positions shift after removals
        // and reloads.
        String key = task.getKey();
        // 刷新列表时注意闪烁问题的处理
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row whose key equals the task key is replaced with the task's entity, so
            // duplicate rows are all updated. When no row matches, the list is left unchanged.
            if (key.equals(adapter.getItem(i).getKey())) {
                adapter.setData(i, task.getEntity());
            }
        }
    }
}
