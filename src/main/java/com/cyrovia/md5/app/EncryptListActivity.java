package com.cyrovia.md5.app;

import app.core.StringDecoder;
import app.dialog.ApkUpdater;
import app.calc.RecordStore;
import app.history.model.RecordInfo;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.main.file.FileOpener;
import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.EncryptAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncryptListActivity extends BaseActivity {

    // 用于展示加密/解密文件列表
    public RecyclerView recyclerView;
    // 适配器，连接数据与 RecyclerView
    public EncryptAdapter adapter;
    // 文件列表数据源
    public List<RecordInfo> fileList = new ArrayList<>();

    // 返回文件列表数据源
    public static List getFileList(EncryptListActivity activity) {
        return activity.fileList;
    }

    // 返回适配器实例
    public static EncryptAdapter getAdapter(EncryptListActivity activity) {
        return activity.adapter;
    }

    // 删除所有文件，并清除相关记录
    private void deleteFiles(ObservableEmitter emitter) throws Exception {
        for (RecordInfo recordInfo : fileList) {
            File file = new File(recordInfo.getTitle());
            if (file.exists()) {
                file.delete();
            }
        }
        // 清除所有记录
        new RecordStore().deleteAll();
        emitter.onComplete();
    }

    // deleteAll 用到的函数
    private void showEncryptResult(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void handleMenuChoice(String str, File file, int i, RecordInfo info, DialogInterface dialogInterface, int i2) {

        if (i2 != 0) {
            if (i2 == 1) {
                if (FileUtils.flipFileBits(str)) {
                    String name = file.getName();
                    if (file.getPath().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        name = name.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                    }
                    File file2 = new File(file.getParent(), name);
                    if (file.renameTo(file2)) {
                        adapter.remove(i);
                        new RecordStore().deleteById(info.getId());
                        FileOpener.open(this, file2.getName(), file2.getAbsolutePath());
                    }
                } else {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            } else if (i2 == 2) {
                file.delete();
                adapter.remove(i);
                new RecordStore().deleteById(info.getId());
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (i2 == 3) {
                showErrorDialog(str);
            }
        } else if (FileUtils.flipFileBits(str)) {
            String name2 = file.getName();
            if (file.getPath().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                name2 = name2.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            }
            File file3 = new File(file.getParent(), name2);
            if (file.renameTo(file3)) {
                adapter.remove(i);
                new RecordStore().deleteById(info.getId());
            }
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int i) {
        showItemMenu(i);
    }

    private void onDeleteAllClick(DialogInterface dialogInterface, int i) {
        deleteAll();
    }

    // decryptAll 用到的函数
    public static Object restoreFileName(RecordInfo recordInfo) throws Exception {
        File file = new File(recordInfo.getTitle());
        if (FileUtils.flipFileBits(recordInfo.getTitle())) {
            String name = file.getName();
            if (file.getPath().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                name = name.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            }
            file.renameTo(new File(file.getParent(), name));
        }
        return recordInfo;
    }

    // decryptAll 用到的函数
    private void showDecryptResult(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void deleteAll() {
        Observable.create(emitter -> deleteFiles(emitter))
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                // 在订阅时显示进度对话框
                .doOnSubscribe((Disposable disposable) -> showEncryptResult(disposable))
                // 在完成后隐藏进度对话框
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new BasePresenter<Object>(null) {

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        EncryptListActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(Object data) {
                    }
                });
    }

    // 在 OnCreate 执行的任务线程
    public final void loadFiles() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voidArr) {
                List<RecordInfo> list = new RecordStore().findByType(999);
                EncryptListActivity.getFileList(EncryptListActivity.this).addAll(list);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                EncryptListActivity.getAdapter(EncryptListActivity.this).notifyDataSetChanged();
            }
        }.execute(new Void[0]);
    }

    // 显示菜单
    public final void showItemMenu(int i) {
        // 2-1 根据索引 i 从列表/数据 fileList 中获得 RecordInfo 对象
        RecordInfo recordInfo = fileList.get(i);
        // 2-2 从 RecordInfo 对象 recordInfo 中获得文件的路径
        String filePath = recordInfo.getTitle();

        // 2-3 从文件路径 filePath 创建 File 对象
        File file = new File(filePath);
        // 2-4 判断加密文件是否存在
        if (!file.exists()) {
            return;
        }

        // 3. 构建菜单选项数组
        String[] items = new String[]{};


        // 4. 显示一个对话框，提供文件操作选项
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> handleMenuChoice(filePath, file, i, recordInfo, dialog, which))
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1. 设置活动的布局文件
        setContentView(R.layout.activity_encrypt_list);

        // 2. 初始化 RecyclerView（用于显示文件列表）
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // 设置 RecyclerView 的布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // 设置 RecyclerView 的分隔线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // 3. 调用 loadFiles 方法加载文件列表
        loadFiles();

        // 4. 创建并设置适配器给 RecyclerView
        adapter = new EncryptAdapter(R.layout.item_encrypt_list, fileList);
        recyclerView.setAdapter(adapter);

        // 5. 设置适配器的点击事件监听器
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
    }

    // 创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_encrypt_list, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null && adapter.getMissingIds().size() > 0) {
            new RecordStore().deleteByIds(adapter.getMissingIds());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_unencrypt_all) {
            decryptAll();
            return true;
        } else if (item.getItemId() != R.id.action_del_all) {
            return super.onOptionsItemSelected(item);
        } else {
            new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDeleteAllClick(dialog, which)).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
            return true;
        }
    }

    // 以对话框显示文件路径
    public final void showErrorDialog(String file) {
        String str = file;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        new ApkUpdater().addCancelButton(builder, this);
        builder.setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (DialogInterface.OnClickListener) null).show();
    }

    // 还原所有文件并清除记录
    public final void decryptAll() {
        Observable.fromIterable(fileList)
                .map(recordInfo -> restoreFileName(recordInfo))
                .doOnComplete(() -> new RecordStore().deleteAll())
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .doOnSubscribe((Disposable disposable) -> showDecryptResult(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new BasePresenter<Object>(null) {

                    @Override
                    public void onComplete() {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        EncryptListActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(Object data) {
                    }
                });
    }
}
