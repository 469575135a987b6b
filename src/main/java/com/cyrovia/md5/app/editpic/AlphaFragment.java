/*
 * Shows a dialog with a preview of the image whose path arrives in the arguments, plus a seek bar.
 * Moving the bar changes only the preview's alpha. The submit button decodes the file again on an
 * IO thread, sets every pixel's alpha to the bar's value and writes the result as a PNG into a
 * directory. Back on the main thread, the media scanner indexes the new file and the dialog
 * closes. bindViews must run before the Glide load and initListener, since both use the view
 * fields; imagePath and alphaSeekBar are also read from the IO thread during the save.
 */
package com.cyrovia.md5.app.editpic;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 透明度dialog
 */
public class AlphaFragment extends DialogFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    public View rootView;

    /**
     * Stays null when the fragment has no arguments; saveAlphaImage decodes the saved image from
     * this path.
     */
    public String imagePath;

    /**
     * Its progress is read as a percentage (0 to 100) both for the preview and for the saved
     * image.
     */
    public SeekBar alphaSeekBar;

    public ImageView previewImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_pic_alpha, container, false);
        // Must come before the Glide load and initListener, which dereference previewImage and
        // alphaSeekBar.
        bindViews();

        // get args
        if (null != getArguments()) {
            imagePath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // A missing or empty path leaves the preview blank.
            if (!TextUtils.isEmpty(imagePath)) {
                Glide
                        .with(APP.context)
                        .load(imagePath)
                        .skipMemoryCache(false)
                        .into(previewImage);
            }
        }

        initListener();

        return rootView;
    }

    @Override
    public void onResume() {
        // The window is widened to full width with content height before super.onResume;
        // getDialog() must be non-null, so the fragment has to be shown as a dialog.
        WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
        wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(wParams);
        super.onResume();
    }


    public final void initListener() {
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ImageView imageView = getImageView(AlphaFragment.this);
                // Example: progress 50 gives 255 * 50 / 100 = 127.5, cast to 127; this alters only
                // the displayed image, not the file.
                imageView.setImageAlpha((int) (255f * progress / 100f));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rootView.findViewById(R.id.submitBtn).setOnClickListener((View v) -> {
            // Disabled so a second tap cannot start another save while one runs; the error branch
            // only shows a toast.
            v.setEnabled(false);
            // Observable.create hands the emitter to saveAlphaImage; decoding and writing run on
            // the IO scheduler, and results come back on the main thread because scanSavedFile
            // shows a toast and dismisses.
            Observable.create(this::saveAlphaImage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((File file) -> {
                        scanSavedFile(file);
                    }, (Throwable throwable) -> {
                        ToastUtils.showShort(throwable.getMessage());
                    });
        });
    }

    /**
     * Static accessor that the anonymous seek bar listener uses to reach the preview view.
     */
    public static ImageView getImageView(AlphaFragment fragment) {
        return fragment.previewImage;
    }

    public final void bindViews() {
        alphaSeekBar = rootView.findViewById(R.id.seekBar);
        previewImage = rootView.findViewById(R.id.img);
    }

    /**
     * 把图片每个像素的透明度设为同一个值, 颜色保持不变。
     *
     * @param bitmap     需要修改的图片
     * @param alphaValue 透明度：范围[0,100]
     * @return 调整后的图片
     */
    public static Bitmap applyAlpha(Bitmap bitmap, int alphaValue) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int originalPixels[] = new int[width * height];
        // Copies all pixels into one int array, row by row with stride equal to the width, each as
        // packed ARGB.
        bitmap.getPixels(originalPixels, 0, width, 0, 0, width, height);

        // Integer arithmetic scales the percentage to a byte: 100 gives 255, 50 gives 12750 / 100
        // = 127, 0 gives 0.
        alphaValue = 255* alphaValue / 100;

        for (int i = 0; i < originalPixels.length; i++) {

            // Shifting puts the alpha in the top byte, and masking with 0xFFFFFF keeps only RGB,
            // so each pixel's old alpha is replaced: 0xFF336699 with alpha 127 becomes 0x7F336699.
            int a = alphaValue << 24;
            int r = (originalPixels[i] & 0xFFFFFF) ;
            originalPixels[i] = a | r;
        }

        // Builds a new ARGB_8888 bitmap from the array; the input bitmap is left unchanged.
        return Bitmap.createBitmap(originalPixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * 保存调整透明度后图片
     * @throws Exception 处理异常
     */
    private void saveAlphaImage(Emitter<File> emitter) throws Exception {
        try {

            // Decodes the full-size file from disk rather than using the copy Glide loaded for the
            // preview.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            // The current seek bar progress is read here, on the IO thread, at save time.
            Bitmap colorFilterBitmap = applyAlpha(bitmap, alphaSeekBar.getProgress());
            // 保存图片
            File dir = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // mkdirs also creates any missing parent directories.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name is the current time formatted with a pattern, followed by a fixed
            // suffix.
            String timeString = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(new Date(System.currentTimeMillis())) + StringDecoder.decode(new byte[]{}, new byte[]{});
            File file = new File(dir, timeString);
            // PNG keeps the alpha channel; the quality argument of 100 has no effect for PNG.
            colorFilterBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));

            // Emits exactly one file and then completes, so the success callback runs once.
            emitter.onNext(file);
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown while decoding, processing or writing goes to onError, and the
            // subscriber shows its message as a toast.
            emitter.onError(e);
        }

    }

    /**
     * 把保存后的文件告诉系统，可以在相册中看到该文件
     * @param file 保存后的文件
     * @throws Exception 处理异常
     */
    private void scanSavedFile(File file) throws Exception {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Asks the media scanner to add the file to the media store so galleries list it; the MIME
        // types and the callback are both null.
        MediaScannerConnection.scanFile(APP.context,
                new String[]{file.toString()},
                null, null);
        dismiss();
    }
}
