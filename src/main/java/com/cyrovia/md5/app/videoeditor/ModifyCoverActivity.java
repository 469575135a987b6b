/*
 * Lets the user pick a video, grab a frame from it at a typed position in seconds or replace that
 * frame with a picked image, and then write the chosen bitmap into a new copy of the video through
 * FFmpeg. Picking the video starts in initView, and its result drives showFileInfo (path, size,
 * thumbnail) and loadFrame, which reads metadata and a frame with MediaMetadataRetriever.
 * frameBitmap, filePath, durationMs, width and height are shared state: loadFrame fills them, the
 * image picker overwrites frameBitmap scaled to width by height, and onHandleClick needs
 * frameBitmap set before it will encode.
 */
package com.cyrovia.md5.app.videoeditor;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.main.file.FileOpener;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.FileUtils;
import app.util2.ImageFileSaver;
import app.util.ToastUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.io.File;
import java.math.BigDecimal;

public class ModifyCoverActivity extends BaseMvpActivity {
    public DemoInfo demoInfo;

    public ImageView thumbView;
    public ImageView coverView;
    public TextView resolutionView;
    public TextView sizeView;
    public TextView pathView;
    public TextView durationView;
    public EditText posEdit;
    public TextView coverTextView;

    /**
     * Path of the chosen video; after a successful encode it points at the new output file.
     */
    public String filePath;
    /**
     * Video length in milliseconds, read by extractFrame only while it is zero or less; until then
     * the position check in the text watcher compares against 0.
     */
    public long durationMs;
    /**
     * Display width and height, swapped for a 90 or 270 degree rotation; they also size the picked
     * cover image.
     */
    public int width;
    public int height;
    /**
     * Bitmap that becomes the cover: set by each frame extraction and by a picked image; while
     * null, encoding is refused.
     */
    public Bitmap frameBitmap;

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_modify_cover;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Reads the serialized DemoInfo under a decoded extra key; initView reads its mHintId
        // right away, so the intent must carry it.
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView() {
        initTitle(getString(demoInfo.mHintId));
        // The picker result arrives only after initView returns, so the views bound below are
        // ready by the time onActivityResult uses them.
        selectFile();

        coverView = findViewById(R.id.coverIv);
        thumbView = findViewById(R.id.thumbIv);
        coverTextView = findViewById(R.id.coverTv);
        pathView = findViewById(R.id.pathTv);
        sizeView = findViewById(R.id.sizeTv);
        posEdit = findViewById(R.id.posEt);
        resolutionView = findViewById(R.id.resolutionTv);
        durationView = findViewById(R.id.durationTv);
    }

    @Override
    public void initListener() {
        findViewById(R.id.playBtn).setOnClickListener((view) -> playVideo(view));
        findViewById(R.id.getFrameBtn).setOnClickListener(this::onGetFrameClick);
        findViewById(R.id.handleBtn).setOnClickListener(this::onHandleClick);
        findViewById(R.id.sltImgTv).setOnClickListener((view) -> selectImage(view));
        posEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the position may not exceed the video duration (in seconds); a number still being typed is not checked
                try {
                    // Example: with durationMs 12500 the limit is 12.5, so "13" disables the frame
                    // button and "12" enables it; before the duration is known the limit is 0 and
                    // any positive value disables it.
                    if (!TextUtils.isEmpty(s) && Double.valueOf(s.toString()) > (durationMs / 1000f)) {
                        findViewById(R.id.getFrameBtn).setEnabled(false);
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    } else {
                        findViewById(R.id.getFrameBtn).setEnabled(true);
                    }
                } catch (NumberFormatException e) {
                    findViewById(R.id.getFrameBtn).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        coverView.setOnClickListener(this::previewCover);
        thumbView.setOnClickListener(this::previewThumb);
    }

    private void playVideo(View view) {
        FileOpener.open(this, StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
    }

    private void selectImage(View view) {
        SelectMediaActivity.selectImg(this, 101);
    }

    private void previewCover(View view) {
        showPreviewDialog((ImageView) view);
    }

    private void previewThumb(View view) {
        showPreviewDialog((ImageView) view);
    }

    /**
     * Shows whatever drawable the tapped view holds at tap time, so the sheet reflects the latest
     * frame or cover.
     */
    public final void showPreviewDialog(ImageView v) {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_single_img, null);
        ImageView iv = layout.findViewById(R.id.imgIv);
        iv.setImageDrawable(v.getDrawable());
        bottomSheet.setContentView(layout);
        bottomSheet.show();

    }

    public final void onHandleClick(View view) {
        // Nothing to encode until a frame has been extracted or an image picked.
        if (frameBitmap == null) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // The save runs inside the Observable, and the subscription is dropped when the activity
        // is destroyed, so results are not delivered after that.
        Observable.<Boolean>create((emitter) -> saveFrameToFile(emitter)).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).subscribe(new app.presenter.BasePresenter<Boolean>(this) {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // filePath now holds the new output, so the scan registers the encoded video
                    // before the screen closes.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, null);
                    finish();
                } else {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }
        });
    }

    private void saveFrameToFile(ObservableEmitter emitter) throws Exception {
        boolean rs = false;
        // Temporary image in the external cache under a decoded name; it is rewritten on each
        // save.
        File tempFile = new File(getExternalCacheDir(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            if (ImageFileSaver.save(tempFile.getPath(), frameBitmap)) {
                String dstFile = PathManager.newOutputPath();
                // FFmpeg returns 0 on success; only then is the temporary image removed and
                // filePath switched to the output, so a failed run leaves both the temp file and
                // the old path in place.
                if (FFmpeg.execute(FfmpegCommands.buildEncodeCommand(filePath, tempFile.getPath(), dstFile)) == 0) {
                    tempFile.delete();

                    filePath = dstFile;
                    rs = true;
                }
            }
            emitter.onNext(rs);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onNext(false);
        }
        emitter.onComplete();
    }

    @Override
    public void initData() {

    }

    private void onGetFrameClick(View view) {
        loadFrame();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the video picker started in selectFile: a new video refreshes the file info and
        // extracts a frame at the current position.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            filePath = SelectMediaActivity.obtainRs(data);
            showFileInfo();
            loadFrame();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            String imgPath = SelectMediaActivity.obtainRs(data);
            // 101 is the image picker: the image is scaled to the video's width and height and
            // replaces frameBitmap, so it becomes the cover instead of the extracted frame.
            Glide.with(this).asBitmap().load(imgPath).override(width, height).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    frameBitmap = resource;
                    thumbView.setImageBitmap(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (requestCode == 102) {
            // Leaving the video picker without a result closes the screen, since every action here
            // needs a video.
            finish();
        }
    }

    public final void loadFrame() {
        String seconds = posEdit.getText().toString();
        // Both lambda values equal the typed text; extractFrame parses it, the bitmap goes to
        // showFrame, and any thrown error shows its message as a toast.
        Observable.just(seconds).map(second -> extractFrame(seconds, second)).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe((bitmap) -> showFrame(bitmap), (e) -> ToastUtils.showShort(e.getMessage()));
    }


    /**
     * Opens filePath, seeks to the typed position and returns the frame, also storing it in
     * frameBitmap; on the first call for a file it fills durationMs, width and height. Any runtime
     * failure falls through to the final throw, so the caller only sees the decoded error message.
     */
    private Bitmap extractFrame(String timeSec, String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // Stays -1 when the text is empty or does not match the decoded pattern; a negative
            // time lets the retriever pick a representative frame.
            long seekTime = -1;
            // the position is entered in seconds, the retriever expects microseconds
            if (!TextUtils.isEmpty(timeSec) && timeSec.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                float sec = Float.valueOf(timeSec) * 1000;
                // Example: "2.5" gives 2500 and then 2,500,000 microseconds.
                seekTime = (long) (sec * 1000);
            }
            // Metadata is read only while the duration is unknown, so later seeks reuse the stored
            // values.
            if (durationMs <= 0) {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                try {
                    int rotation_ = Integer.valueOf(rotation);
                    // rotated videos report width and height swapped
                    if (rotation_ == 90 || rotation_ == 270) {
                        this.width = Integer.valueOf(height);
                        this.height = Integer.valueOf(width);
                    } else {
                        this.width = Integer.valueOf(width);
                        this.height = Integer.valueOf(height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A missing duration makes Long.valueOf throw, which the RuntimeException handler
                // catches, ending in the final exception.
                durationMs = Long.valueOf(duration);
            }
            frameBitmap = retriever.getFrameAtTime(seekTime);
            return frameBitmap;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Released on every path, including the successful return.
                retriever.release();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        // Reached only after one of the caught exceptions.
        throw new Exception(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void showFrame(Bitmap bitmap) throws Exception {
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
        }

        // Example: durationMs 12345 gives 12.345 and, rounded down to two places, shows 12.34.
        if (durationMs > 0) {
            resolutionView.setText(width + StringDecoder.decode(new byte[]{}, new byte[]{}) + height);
            BigDecimal second = new BigDecimal(durationMs / 1000f).setScale(2, BigDecimal.ROUND_DOWN);
            durationView.setText(second + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public final void showFileInfo() {
        pathView.setText(filePath);
        // File.length returns 0 for a missing file, which is formatted like any other size.
        String sizeFormat = FileUtils.formatFileSize(new File(filePath).length());
        sizeView.setText(sizeFormat);

        // The thumbnail is made inside map; if createVideoThumbnail returns null, RxJava 2 rejects
        // the null value and onError runs, which hides the cover view.
        Observable.just(filePath).map(path -> createThumbnail(path)).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(new app.presenter.BasePresenter<Bitmap>(null) {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (bitmap != null) {
                    coverView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                coverTextView.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
                coverView.setVisibility(View.GONE);
            }
        });
    }

    // reads the thumbnail of the selected video, not of the given argument
    private Bitmap createThumbnail(String path) throws Exception {
        return createVideoThumbnail(filePath);
    }

    public final Bitmap createVideoThumbnail(String videoPath) {
        try {
            // Any exception becomes null, which sends the caller into its error path.
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void selectFile() {
        SelectMediaActivity.selectVideo(this, 102);
    }
}
