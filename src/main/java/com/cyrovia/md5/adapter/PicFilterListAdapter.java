/*
 * Lists image tasks, each row showing a thumbnail, file name, byte size and pixel size. convert
 * loads the thumbnail with Glide. Once it is ready, the row either shows values already stored on
 * the TaskInfo or reads them from the file on an io thread and posts them back to the main thread.
 * The fields durationMillis, index and count are reused to hold byte size, width and height, so a
 * later bind of the same item skips the file read.
 */
package com.cyrovia.md5.adapter;

import app.core.StringDecoder;
import app.parse.model.TaskInfo;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicFilterListAdapter extends BaseQuickAdapter<TaskInfo, BaseViewHolder> {

    public List<Integer> selectedPositions = new ArrayList<>();

    public PicFilterListAdapter(int layoutResId, @Nullable List<TaskInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, TaskInfo taskMode) {
        ImageView img = helper.getView(R.id.img);
        TextView sizeTv = helper.getView(R.id.sizeTv);
        TextView nameTv = helper.getView(R.id.nameTv);
        TextView timeTv = helper.getView(R.id.timeTv);
        helper.addOnClickListener(R.id.downBtn);
        // The tag records which item this row currently shows, and the background result below
        // checks it before writing.
        sizeTv.setTag(taskMode);

        try {
            String name = taskMode.path;
            // Keeps the text after the last decoded separator. If the separator is absent,
            // lastIndexOf gives -1, so +1 yields 0 and the whole path is shown. A null path throws
            // inside the try and leaves the name label unchanged.
            name = name.substring(name.lastIndexOf(StringDecoder.decode(new byte[]{ -34 }, new byte[]{ })) + 1);
            nameTv.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(taskMode.path)) {

            // once the image is shown, fill in size and dimensions; if unknown, read them from the file in the background
            RequestBuilder<Drawable> dr = ((RequestBuilder<Drawable>) Glide.with(mContext)
                    .load(taskMode.path)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // A positive durationMillis means the size and dimensions were stored
                            // by an earlier read, so they are shown at once. A zero-byte file
                            // stores 0 here and is read again on every bind.
                            if (taskMode.durationMillis > 0) {
                                sizeTv.setText(FileUtils.formatFileSize(taskMode.durationMillis));
                                timeTv.setText(taskMode.index + StringDecoder.decode(new byte[]{ 18 }, new byte[]{ }) + taskMode.count);
                                return false;
                            }

                            Observable.create(emitter -> {
                                int width = 0;
                                int higth = 0;
                                // When loadImageFile returns null, only completion is signalled,
                                // so the subscriber never runs and the labels keep their old text.
                                File f = ImageUtils.loadImageFile(taskMode.path);
                                if (f != null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true; //只读边,不读内容
                                    BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                                    width = options.outWidth;
                                    higth = options.outHeight;

                                    taskMode.index = width;
                                    taskMode.count = higth;
                                    taskMode.durationMillis = f.length();
                                    emitter.onNext(taskMode);
                                }
                                emitter.onComplete();
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                                // The row may have been recycled for another item while the file
                                // was read. The tag check drops the result unless sizeTv still
                                // belongs to this taskMode.
                                if (result != null && sizeTv != null && sizeTv.getTag() == taskMode) {
                                    sizeTv.setText(FileUtils.formatFileSize(taskMode.durationMillis));
                                    timeTv.setText(taskMode.index + StringDecoder.decode(new byte[]{ 64 }, new byte[]{ }) + taskMode.count);
                                }
                            });
                            // Returning false on both paths lets Glide still put the drawable into
                            // the ImageView.
                            return false;
                        }
                    });

            ((RequestBuilder<Drawable>) dr.centerCrop()).into(img);
        }
    }
}
