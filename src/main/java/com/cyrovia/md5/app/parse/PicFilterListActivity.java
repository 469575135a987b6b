/*
 * Shows a list of image URLs passed in by intent, probes each image through Glide to record its
 * byte size, width and height, and lets the user filter, sort, preview and save those images to
 * the public Pictures directory. handleIntent fills allItems before initView binds the adapter to
 * that same list, so the background probing started in initData updates items the adapter already
 * shows, and its completion refreshes the view. The filter dialog sets minSizeKb, minWidth and
 * minHeight and switches the adapter onto filterResultItems. Saving copies the Glide cache file,
 * or downloads the image in the single-item path, and asks the media scanner to index the result.
 */
package com.cyrovia.md5.app.parse;

import app.core.StringDecoder;
import app.parse.model.TaskInfo;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.rx.lifecycle.RxLifecycleUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.PicFilterListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PicFilterListActivity extends BaseActivity {

    /**
     * Every item received from the intent, in arrival order; filters always start from this list,
     * so applying a looser filter brings hidden items back.
     */
    public ArrayList<TaskInfo> allItems = new ArrayList<>();
    /**
     * Reused output of applyFilter, cleared and refilled on each apply and then handed to the
     * adapter as its data.
     */
    public ArrayList<TaskInfo> filterResultItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public PicFilterListAdapter adapter;

    /**
     * Minimum size in kilobytes; applyFilter multiplies it by 1024 and keeps only items strictly
     * larger than that many bytes.
     */
    public int minSizeKb;

    /**
     * Minimum width and height in pixels, compared inclusively; all three minimums start at 0,
     * which is what the dialog first shows.
     */
    public int minWidth;
    public int minHeight;

    public String copyText;

    /**
     * Non-empty text in the extras goes onto the clipboard, labelled with its hash code, and a
     * toast confirms it; a string list under another key becomes one TaskInfo per URL in allItems,
     * and a missing bundle or list leaves allItems empty.
     */
    @Override
    public void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            copyText = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!TextUtils.isEmpty(copyText)) {
                ClipboardManager manager = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
                manager.setPrimaryClip(ClipData.newPlainText(copyText.hashCode() + "", copyText));
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            ArrayList<String> list = bundle.getStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (list != null) {
                for (String url : list) {
                    allItems.add(new TaskInfo(url));
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_list;
    }

    /**
     * The files emitted by loadImageInfo are ignored; only completion matters, because it calls
     * refreshAdapter so rows redraw with the sizes and dimensions written into the items. Errors
     * are only printed.
     */
    @Override
    public void initData() {
        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                loadImageInfo(emitter);
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        refreshAdapter();
                    }
                });
    }

    /**
     * The adapter wraps allItems itself rather than a copy, so in-place updates to those TaskInfo
     * objects appear after notifyDataSetChanged.
     */
    @Override
    public void initView() {
        Toolbar toolbar = findViewById(R.id.action_bar);
        toolbar.setContentInsetStartWithNavigation(0);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(PicFilterListActivity.this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new PicFilterListAdapter(R.layout.item_pic_filter_list, allItems);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A row tap previews its image and a tap on a child view inside the row saves it; both use the
     * adapter built in initView.
     */
    @Override
    public void initListener() {
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                PicFilterListActivity.this.onItemClick(adapter, view, position);
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                onSaveClick(adapter, view, position);
            }
        });
    }

    /**
     * Exports every item the adapter currently holds, filtered or not, through exportToPictures
     * and shows a toast only after all complete; an exception from any item ends the sequence in
     * the error handler and skips the toast.
     */
    public final void downloadAll() {
        Observable.fromIterable(adapter.getData()).map(new Function<TaskInfo, File>() {
            @Override
            public File apply(TaskInfo info) throws Exception {
                return exportToPictures(info);
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(PicFilterListActivity.this))
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                }).subscribe(file -> {}, Throwable::printStackTrace);
    }

    /**
     * Unlike saveToPictures this never downloads: a cache miss writes nothing and returns an
     * empty-path File. If the name from buildFileName is taken, a name built from the URL's hash
     * code is used instead.
     */
    private File exportToPictures(TaskInfo info) throws Exception {
        String url = info.path;
        File cacheFile = ImageUtils.loadImageFile(url);
        if (cacheFile != null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String fileName = buildFileName(url);
            File saveFile = new File(dir, fileName);
            if (saveFile.exists()) {
                saveFile = new File(dir, url.hashCode() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            FileUtils.copyFile(cacheFile, saveFile);
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{saveFile.getAbsolutePath()}, null, null);
            return saveFile;
        }
        return new File("");
    }

    /**
     * Submits one Glide file request per item from the last index down to 0 at original size,
     * since Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL. Requests finish asynchronously, so
     * the logged time covers only submission, and completion comes from the callback for index 0,
     * whether it succeeds or fails.
     */
    private void loadImageInfo(ObservableEmitter<File> emitter) throws Exception {
        long start = System.currentTimeMillis();
        for (int i = allItems.size() - 1; i >= 0; i--) {
            TaskInfo info = allItems.get(i);
            int position = i;
            RequestBuilder<File> requestBuilder = Glide.with(PicFilterListActivity.this).asFile().load(info.path).override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            requestBuilder.listener(new RequestListener<File>() {
                // A failed load writes nothing, so that item keeps its earlier size and dimensions
                // when applyFilter judges it.
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    // 倒序加载，下标0为最后一项
                    if (position == 0) {
                        emitter.onComplete();
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    // durationMillis gets the file length in bytes and index and count get the
                    // width and height; the size sort and applyFilter compare these values.
                    info.durationMillis = resource.length();
                    // 只读取宽高，不解码像素
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(resource.getAbsolutePath(), options);
                    info.index = options.outWidth;
                    info.count = options.outHeight;
                    emitter.onNext(resource);
                    if (position == 0) {
                        emitter.onComplete();
                    }
                    // Returning true marks the result as handled, so Glide does not also deliver
                    // it to the request's target.
                    return true;
                }
            });
            requestBuilder.submit();
        }
        long end = System.currentTimeMillis();
        Log.e(PicFilterListActivity.TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + (end - start));
    }

    private void refreshAdapter() throws Exception {
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        previewItem(position);
    }

    /**
     * A cache miss for the row's URL becomes an exception whose message is shown as a toast; a hit
     * opens the file full screen.
     */
    public final void previewItem(int position) {
        Observable.just(adapter.getItem(position).path).map(new Function<String, File>() {
            @Override
            public File apply(String s) throws Exception {
                File file = ImageUtils.loadImageFile(s);
                if (file == null) {
                    throw new Exception(StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else {
                    return file;
                }
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(PicFilterListActivity.this))
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        showFullImage(file);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShort(throwable.getMessage());
                    }
                });
    }

    /**
     * The file's absolute path goes to SingleImgeFragment as an argument, and the fragment is
     * shown as a full-screen dialog.
     */
    private void showFullImage(File file) throws Exception {
        SingleImgeFragment fragment = new SingleImgeFragment();
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), file.getAbsolutePath());
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        fragment.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * saveToPictures runs on the IO scheduler and its result is handled on the main thread; a
     * toast appears only when the emitted string equals the success marker, so a failed save ends
     * silently.
     */
    private void onSaveClick(BaseQuickAdapter adapter, View view, int position) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                saveToPictures(position, emitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(s)) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Picks the target file as exportToPictures does, then copies from the Glide cache or, on a
     * miss, downloads the URL into that directory. Only a successful copy or download triggers the
     * media scan and the success marker; completion is always emitted. The item is read by
     * position on the IO thread, so the position must still be valid then.
     */
    private void saveToPictures(int position, ObservableEmitter<String> emitter) throws Exception {
        String url = adapter.getItem(position).path;
        File cacheFile = ImageUtils.loadImageFile(url);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String fileName = buildFileName(url);
        File saveFile = new File(dir, fileName);
        if (saveFile.exists()) {
            saveFile = new File(dir, url.hashCode() + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        boolean saved;
        if (cacheFile != null) {
            saved = FileUtils.copyFile(cacheFile, saveFile);
        } else {
            saved = FileUtils.downloadFile(url, saveFile.getParent(), saveFile.getName()) != null;
        }
        if (saved) {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{saveFile.getAbsolutePath()}, null, null);
            emitter.onNext(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        emitter.onComplete();
    }

    /**
     * Keeps the text after the last separator, and because lastIndexOf gives -1 when it is absent,
     * the whole URL is kept. The result is cut at a second marker if present, replaced by the
     * URL's hash code plus a suffix when it fails a pattern check, and finally stripped of another
     * string.
     */
    @NonNull
    public final String buildFileName(String url) {
        String tempName = url.substring(url.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
        if (tempName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            tempName = tempName.substring(0, tempName.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        if (!tempName.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            tempName = url.hashCode() + StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        tempName = tempName.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        return tempName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pic_filter_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            return true;
        } else if (item.getItemId() == R.id.action_sort_size) {
            // 按文件大小降序排列
            Collections.sort(adapter.getData(), new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo scanContact, TaskInfo scanContact1) {
                    // For lengths a = 100 and b = 300, compare(a, b) returns 300 - 100 = 200, so b
                    // sorts first; the adapter's current list is reordered in place.
                    return (int) (scanContact1.durationMillis - scanContact.durationMillis);
                }
            });
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.action_down) {
            downloadAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The form starts with the current minimums. The negative button only overwrites the three
     * fields before the dialog closes, leaving the stored minimums and the shown list unchanged.
     */
    public final void showFilterDialog() {
        View layout = this.getLayoutInflater().inflate(R.layout.dialog_pic_filter, null);
        final EditText sizeEt = layout.findViewById(R.id.sizeEt);
        final EditText widthEt = layout.findViewById(R.id.widthEt);
        final EditText heightEt = layout.findViewById(R.id.heightEt);
        sizeEt.setText("" + minSizeKb);
        widthEt.setText("" + minWidth);
        heightEt.setText("" + minHeight);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setView(layout)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                    applyFilter(sizeEt, widthEt, heightEt, dialog, which);
                }).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
            widthEt.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            heightEt.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            sizeEt.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }).show();
    }

    /**
     * If a field is not a number, the values parsed before it keep their new values and the list
     * stays as is; a negative size also returns without filtering. With size 50, width 100 and
     * height 0, only items over 51200 bytes and at least 100 pixels wide remain.
     */
    private void applyFilter(EditText sizeEt, EditText widthEt, EditText heightEt, DialogInterface dialog, int which) {
        try {
            minSizeKb = Integer.valueOf(sizeEt.getText().toString());
            minWidth = Integer.valueOf(widthEt.getText().toString());
            minHeight = Integer.valueOf(heightEt.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        if (minSizeKb < 0) {
            return;
        }
        filterResultItems.clear();
        for (TaskInfo imageInfo : allItems) {
            if (imageInfo.durationMillis > minSizeKb * 1024 && imageInfo.index >= minWidth && imageInfo.count >= minHeight) {
                filterResultItems.add(imageInfo);
            }
        }
        adapter.setNewData(filterResultItems);
    }
}
