/*
 * Shows an image under fading text, records the screen while they animate, and exports the
 * recording with a background music track. A double tap starts recording through a permission
 * round trip that returns in onActivityResult (code 11), where recording and the animations begin.
 * A second double tap stops it, and exportRecording merges the clip with the music file that
 * loadMusicAsync fetched at start-up. Single taps open the font editor (code 123) or a media
 * picker (code 167), whose pick is converted by FFmpeg and becomes the new imagePath. The
 * recorder, imagePath and styleEntity fields carry state between these callbacks.
 */
package com.cyrovia.md5.record.template;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.screen.ScreenRecorder;
import app.video.core.record.anim.ClipAnimator;
import app.util2.FileUtils;
import app.util.ToastUtils;
import app.lib.core.util.text.TextStyleApplier;
import app.main.file.FileOpener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.record.FontSetActivity;
import com.cyrovia.md5.record.StyleEntity;
import com.cyrovia.md5.record.anim.EnterAnimLayout;
import com.cyrovia.md5.widget.fadeInTextview.FadeInTextView;

import java.io.File;

public class NiHongActivity extends BaseMvpActivity {

    /**
     * Path or URL loaded by Glide; replaced by the converted file after each successful media
     * pick.
     */
    public String imagePath = StringDecoder.decode(new byte[]{}, new byte[]{});
    public ImageView imageView;
    public EnterAnimLayout animLayout;
    public FadeInTextView fadeTextView;

    /**
     * Stays null until the font editor is first opened or returns a result; after that it is
     * reused, so later edits start from the last style.
     */
    public StyleEntity styleEntity;
    public GestureDetector gestureDetector;


    public String sourceUrl = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String unusedKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Null until the first double tap assigns the shared ScreenRecorder instance.
     */
    public ScreenRecorder recorder;
    /**
     * Milliseconds per letter; it paces the text fade and also sets the image animation length in
     * startAnimation.
     */
    public int letterDuration = 250;

    @Override
    public void handleIntent(Intent intent) {}

    @Override
    public int getLayoutId() {
        return R.layout.activity_ni_hong;
    }

    @Override
    public void initData() {
        loadImage();
        // Runs on a separate thread so that a download does not block setup.
        loadMusicAsync();
    }

    @Override
    public void initView() {
        imageView = findViewById(R.id.img);
        animLayout = findViewById(R.id.animLayout);
        fadeTextView = findViewById(R.id.textTv);
        showInfoDialog();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initListener() {
        // Touches reach this detector only through onTouchEvent, so this method must run before
        // the first touch.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + e + StringDecoder.decode(new byte[]{}, new byte[]{}));   // 双击事件
                recorder = ScreenRecorder.getInstance();
                // The same gesture toggles recording: it stops and exports when recording is
                // active, and otherwise asks for capture permission, which continues in
                // onActivityResult.
                if (recorder.isRecording()) {
                    recorder.stopRecording();
                    exportRecording();
                } else {
                    recorder.requestPermission(NiHongActivity.this);
                }


                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {  // 滑动事件
                final float x1 = e1.getX();
                final float x2 = e2.getX();

                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + e + StringDecoder.decode(new byte[]{}, new byte[]{}));

                // Raw screen coordinates are used because isPointInView compares them with
                // on-screen locations. The text is checked first, so a tap where both views
                // overlap opens the font editor.
                if (isPointInView(fadeTextView, (int) e.getRawX(), (int) e.getRawY())) {
                    openFontSetting();
                } else if (isPointInView(imageView, (int) e.getRawX(), (int) e.getRawY())) {
                   // Code 167 must match the branch in onActivityResult that reads the picked
                   // path.
                   SelectMediaActivity.selectImg(NiHongActivity.this,167);
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }


                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + e + StringDecoder.decode(new byte[]{}, new byte[]{}));

                return super.onSingleTapUp(e);
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // Order matters: the projection is set up from the granted result before recording
                // starts, and the flag is set before the animation starts. The animation begins
                // only after capture is running.
                recorder.initProjection(resultCode, data);
                recorder.startRecording(this, false, new Handler());
                recorder.getRecorder().start();  // 启动录屏
                recorder.setRecording(true);

                startAnimation();
            }
        } else if (requestCode == 167 && resultCode == RESULT_OK) {
            // Hands the picked path to FFmpeg conversion; imagePath changes only if that
            // conversion succeeds.
            String path=SelectMediaActivity.obtainRs(data);
            processSelectedMedia(path);
        } else if (requestCode == 123 && resultCode == RESULT_OK) {
            // The returned style replaces the stored one and is applied at once, so the next
            // openFontSetting passes the edited style back.
            styleEntity = (StyleEntity) data.getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            TextStyleApplier.apply(fadeTextView, styleEntity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        // Deletes the current image file only when its path lacks the prefix decoded here and the
        // file exists. The result of delete is not checked.
        if (!imagePath.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && new File(imagePath).exists()) {
            boolean delete = new File(imagePath).delete();
        }


    }

    public final void startAnimation() {
        // Setting the same text again with animation on restarts the per-letter fade at the
        // current letter duration.
        fadeTextView.setLetterDuration(letterDuration);
        fadeTextView.setAnimating(true);
        fadeTextView.setText(fadeTextView.getText());

        // 使用 ClipAnimator 启动动画
        ClipAnimator clipAnimator = new ClipAnimator(animLayout);
        clipAnimator.start(1500L); // 持续时间为 1500ms

        // Two animators on imageView, each running a property named by a decoded string from 1 to
        // 1.4 together.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, 1.4f);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, 1.4f);
        AnimatorSet animatorSet = new AnimatorSet();
        // The image animation lasts as long as the whole text fade: with 250 ms per letter and 8
        // characters it runs 2000 ms.
        animatorSet.setDuration(letterDuration * fadeTextView.getText().length());
        animatorSet.playTogether(alphaAnimator, translationYAnimator);
        animatorSet.start();
    }


    public final void loadImage() {
        Glide.with(this).load(this.imagePath).into(imageView);
    }


    public final void loadMusicAsync() {
        new Thread(this::ensureMusicFile).start();
    }

    private void ensureMusicFile() {
        File musicFile = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A file shorter than 10 bytes is treated as a failed earlier download and is fetched
        // again into the same directory and name.
        if (!musicFile.exists() || musicFile.length() < 10) {
            File outDir = musicFile.getParentFile();
            String fileName = musicFile.getName();
            FileUtils.downloadFile(sourceUrl, outDir.getAbsolutePath(), fileName);
        }
    }

    public final void exportRecording() {
        if (recorder != null) {
            File m = recorder.stopRecording();
            // Treats a missing recording, or one under 100 bytes, as failed, and shows the error
            // dialog instead of exporting.
            if (m == null || !m.exists() || m.length() < 100) {


                showErrorDialog();
                return;
            }

            // The subscription is bound to this activity's lifecycle, and its single emitted path
            // opens the save dialog.
            Observable.<String>create(emitter -> prepareAudio(m, emitter)).compose(
                    RxLifecycleUtils.bindAutoTransformer(NiHongActivity.this)).subscribe(new app.presenter.BasePresenter<String>(this) {
                @Override
                public void onSuccess(String outputPath) {
                    triggerShowSaveDialog(NiHongActivity.this, outputPath);
                }
            });
        }
    }

    private void prepareAudio(File m, ObservableEmitter<String> emitter) throws Exception {
        File audio = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), StringDecoder.decode(new byte[]{}, new byte[]{}));
        String cachePath = m.getAbsolutePath();
        // Merges only when the music file exists and is over 10 bytes, matching the check in
        // ensureMusicFile.
        if (audio.exists() && audio.length() > 10) {
            String finalPath = PathManager.newOutputPath();
            FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(m.getAbsolutePath(), audio.getAbsolutePath(), finalPath));
            // The FFmpeg return code is not checked; a non-empty output file counts as success.
            // Only then is the raw recording deleted and the merged path emitted.
            if (!TextUtils.isEmpty(finalPath) && new File(finalPath).length() > 0) {
                m.delete();
                emitter.onNext(finalPath);
                emitter.onComplete();
                return;
            }

        }

        // Fallback when there is no usable music or the merge gives an empty file: the unmerged
        // recording path is emitted.
        emitter.onNext(cachePath);
        emitter.onComplete();
    }

    public final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onCloseClicked(dialog, which))
                .show();
    }
    private void onCloseClicked(DialogInterface dialog,int which) {
        // Reports a cancelled result to the caller before closing, because there is nothing to
        // save.
        setResult(RESULT_CANCELED);
        finish();
    }
    public final void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    public final void showSaveDialog(String outPath) {
        // Scans the output with the media scanner before the dialog so other apps can see the
        // file.
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{outPath}, null, null);

        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(outPath))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> openFile(outPath, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onExitClicked(dialog, which))
                .show();
    }
    private void onExitClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Opens the file by its name and path, then closes this screen.
     */
    private void openFile(String path,DialogInterface dialog,int which) {
        FileOpener.open(this, new File(path).getName(), path);
        finish();
    }

    public final void openFontSetting() {
        Intent intent = new Intent(this, FontSetActivity.class);
        // Builds a default style from the current text only on first use. The font size is the
        // pixel size cast to int, and bold is off.
        if (styleEntity == null) {
            styleEntity = new StyleEntity(fadeTextView.getText().toString());
            styleEntity.setFontColor(StringDecoder.decode(new byte[]{}, new byte[]{}));
            styleEntity.setFontSize((int) fadeTextView.getTextSize());
            styleEntity.setBold(false);
        }
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), styleEntity);
        // Code 123 must match the branch in onActivityResult that applies the returned style.
        startActivityForResult(intent, 123);
    }

    public final void processSelectedMedia(String path) {
        Observable.<String>create(emitter -> {
            String savePath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The output location depends on whether the picked path matches a decoded pattern;
            // otherwise the first path is kept.
            if (path.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                savePath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            int rs=FFmpeg.execute(FfmpegCommands.buildMapCommand(path, StringDecoder.decode(new byte[]{}, new byte[]{}), savePath));
            File file = new File(savePath);
            // Success needs both FFmpeg return code 0 and a non-empty output file; otherwise the
            // stream ends with an error and imagePath is left unchanged.
            if (file.length() > 0&&rs==0) {
                emitter.onNext(savePath);
                emitter.onComplete();
            } else {
                emitter.onError(new Exception(StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(NiHongActivity.this)).subscribe(new app.presenter.BasePresenter<String>(this) {
            @Override
            public void onSuccess(String s) {
                // Sets the path before reloading, since loadImage reads imagePath.
                imagePath=s;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                triggerRefreshImage(NiHongActivity.this);
            }
        });    }

    /**
     * Static forwarders that read or write this activity's fields or call its methods, for code
     * that holds only an instance.
     */
    public static ImageView getImageView(NiHongActivity niHongActivity) {
        return niHongActivity.imageView;
    }



    public static void triggerFontSetting(NiHongActivity niHongActivity) {
        niHongActivity.openFontSetting();
    }

    public static FadeInTextView getTextView(NiHongActivity niHongActivity) {
        return niHongActivity.fadeTextView;
    }

    public static void triggerRefreshImage(NiHongActivity niHongActivity) {
        niHongActivity.loadImage();
    }

    public static String setImagePath(NiHongActivity niHongActivity, String s) {
        niHongActivity.imagePath=s;
        return s;
    }


    public static void triggerShowSaveDialog(NiHongActivity niHongActivity, String outPath) {
        niHongActivity.showSaveDialog(outPath);
    }


    public static ScreenRecorder getRecorder(NiHongActivity niHongActivity) {
        return niHongActivity.recorder;
    }

    public static ScreenRecorder setRecorder(NiHongActivity niHongActivity, ScreenRecorder recorder) {
        niHongActivity.recorder=recorder;
        return recorder;
    }

    public static void triggerExport(NiHongActivity niHongActivity) {
        niHongActivity.exportRecording();
    }

    /**
     * Bounds are inclusive on both ends and use measured size. For example, a view at (100, 200)
     * sized 50×40 accepts x from 100 to 150 and y from 200 to 240.
     */
    public boolean isPointInView(View view,int x,int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();

        int viewMaxX = viewX + viewWidth;
        int viewMaxY = viewY + viewHeight;
        return (y >= viewY && y <= viewMaxY) && (x >= viewX  &&  x <= viewMaxX);
    }
}
