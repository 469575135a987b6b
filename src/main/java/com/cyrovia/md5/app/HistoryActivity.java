package com.cyrovia.md5.app;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.core.FileHelper;
import app.core.StringDecoder;
import app.calc.JsonRecordStore;
import app.util2.FileUtils;
import app.util.ToastUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HistoryActivity extends BaseActivity {
    public static final String DATE_FORMAT_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    // RecyclerView 实例，用于显示历史记录列表
    public RecyclerView recyclerView;
    // 适配器实例，用于管理 RecyclerView 中的数据
    public BaseQuickAdapter<JSONObject, BaseViewHolder> adapter;
    // 日期格式化工具
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

    // 获取日期格式化工具实例的辅助方法
    public static SimpleDateFormat getDateFormat(HistoryActivity activity) {
        return activity.dateFormat;
    }
    // 处理列表项子控件点击事件
    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        JSONObject item = this.adapter.getItem(position);
        // 对该项的文件执行还原操作
        deleteFile(item, position);
    }
    // 加载历史记录后的回调方法
    private void onHistoryLoaded(List<JSONObject> list) throws Exception {
        setupAdapter(list);
    }
    // 文件操作后的回调方法
    private void onDeleteResult(JSONObject item, int position, Boolean result) throws Exception {
        // 显示操作结果消息
        ToastUtils.showShort(result ? StringDecoder.decode(new byte[]{}, new byte[]{}) : StringDecoder.decode(new byte[]{}, new byte[]{}));
        // 如果操作成功，则更新 UI
        if (result) {
            // 调用移除项方法
            removeItem(item.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})), position);
        }
    }
    // 设置适配器并初始化 RecyclerView
    public final void setupAdapter(List<JSONObject> list) {
        adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_history_list, list) {  // 使用列表项布局
            @Override
            public void convert(BaseViewHolder holder, JSONObject jsonObject) {
                // 获取文件路径
                String filePath = jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                File file = new File(filePath);
                // 为还原按钮注册点击事件
                holder.addOnClickListener(R.id.reverseBtn);
                // 判断文件是否存在
                if (file.exists()) {
                    String time = jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    if (time.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        holder.setText(R.id.timeTv, getDateFormat(HistoryActivity.this).format(new Date(Long.valueOf(time))));
                    }
                    holder.setText(R.id.nameTv, file.getName());
                    holder.setText(R.id.sizeTv, FileUtils.formatFileSize(file.length()));
                    ImageView image = (ImageView) holder.getView(R.id.img);

                    // 使用 Glide 加载图片到 ImageView
                    ((RequestBuilder) Glide.with(mContext)
                            .load(file)
                            .centerCrop())
                            .into(image);

                    // 如果该信息为空，则隐藏还原按钮
                    String rename = jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    if (TextUtils.isEmpty(rename)) {
                        // 隐藏还原按钮
                        holder.setGone(R.id.reverseBtn, false);
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // 设置适配器子控件点击监听器
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        // 设置适配器的空视图
        adapter.setEmptyView(R.layout.layout_empty_list, recyclerView);
    }
    // 更新指定位置的项
    public final void removeItem(int id, int position) {
        JsonRecordStore jsonRecordStore = new JsonRecordStore();
        boolean updateStatus = jsonRecordStore.updateStatus(id);
        if (updateStatus) {
            List<JSONObject> mData = adapter.getData();
            JSONObject jsonObject = mData.get(position);
            jsonObject.remove(StringDecoder.decode(new byte[]{}, new byte[]{}));
            jsonObject.remove(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // 刷新该项
            adapter.notifyItemChanged(position);
        }
    }
    // 在 IO 线程中按类型处理文件
    public final void deleteFile(JSONObject item, int position) {
        Observable.create((ObservableOnSubscribe<Boolean>) (ObservableEmitter<Boolean> emitter) -> {
                    try {
                        int type = item.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        String start = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        String filePath = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        File file = new File(filePath);
                        boolean result = false;
                        if (type == 1) {
                            String end = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                            result = FileHelper.patchTimestamps(file, Long.valueOf(start), Long.valueOf(end));
                        } else if (type == 2) {
                            result = FileHelper.decrementByteAtOffset(file, Integer.valueOf(start));
                        } else {
                            result = FileHelper.truncateFile(file, Long.valueOf(start));
                        }
                        emitter.onNext(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe((Boolean result) -> onDeleteResult(item, position, result));
    }
    // 初始化活动布局和数据加载逻辑
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置活动的布局文件
        setContentView(R.layout.activity_list);
        // 初始化 RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // 为 RecyclerView 设置线性布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // 创建分隔线
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // 设置分隔线资源
        divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        // 为 RecyclerView 添加自定义分隔线
        recyclerView.addItemDecoration(divider);
        // 加载历史记录并设置适配器
        Observable.create((ObservableOnSubscribe<List<JSONObject>>) (ObservableEmitter<List<JSONObject>> emitter) -> {
                    // 创建 JsonRecordStore 实例来操作数据存储
                    JsonRecordStore store = new JsonRecordStore();
                    List<JSONObject> list = store.toJsonList(1000);
                    emitter.onNext(list);
                    emitter.onComplete();
                }).compose(bindToLifecycle())
                .subscribe((List<JSONObject> list) -> onHistoryLoaded(list));
    }


}
