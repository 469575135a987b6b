/*
 * Plays a local video onto a TextureView while the screen is recorded, animates that view with a
 * zoom followed by a small drift, then crops the recording to the video's on-screen area with
 * FFmpeg and offers the result. Control runs from onCreate, which reads the intent extras and
 * installs a surface listener, to init once the surface exists. The prepared player sizes the
 * container and asks the recorder for permission. An OK result for request code 11 starts
 * playback, recording and animation together, and playback completion triggers encodeRecordedFile.
 * The crop runs in an Observable whose progress drives a loading dialog and whose output path
 * reaches the success dialog through a shared Bundle.
 */
package com.cyrovia.md5.record.ks;

import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.screen.ScreenRecorder;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DisplayUtil;
import app.util.LoadingDialog;
import app.util2.ScreenUtil;
import app.util.ToastUtils;
import app.main.file.FileOpener;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class BanyunRecordActivity extends RxAppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});
    public TextureView textureView;
    public RelativeLayout container;
    public boolean withAudio = false;
    /**
     * End scale of the zoom animation, set in readIntentExtras from an intent percentage-like
     * value.
     */
    public float scaleFactor;
    public ScreenRecorder recorder;
    public boolean trimEnabled;
    public String profileName;
    public MediaPlayer mediaPlayer;
    /**
     * Zoom pivot as a fraction of the view's own size, the intent value divided by 100; the
     * default 50 gives 0.5, the centre.
     */
    public float pivotX;
    public float pivotY;
    /**
     * Shortens the zoom phase by 12 ms per level in createExitAnimation.
     */
    public int speedLevel;
    /**
     * Set when the TextureView's surface texture becomes available and cleared when it is
     * destroyed; init hands it to the MediaPlayer.
     */
    public Surface surface;
    public String sourcePath;
    public Handler uiHandler;
    public int videoHeight;
    public int videoWidth;
    /**
     * Selects the drift direction in createExitAnimation.
     */
    public int animationType;

    /**
     * Static helpers let the anonymous surface listener store the surface and start the player;
     * assignSurface returns the surface it stored.
     */
    public static Surface assignSurface(BanyunRecordActivity activity, Surface aSurface) {
        activity.surface = aSurface;
        return aSurface;
    }

    public static void startPlayer(BanyunRecordActivity activity) {
        activity.init();
    }

    /**
     * Runs as the player's prepared listener: rewinds to the first frame, fits the container to
     * the full screen width at the video's aspect ratio, then asks the recorder for permission,
     * the step before recording can begin.
     */
    private void adjustVideoLayout(MediaPlayer aMedia) {
        aMedia.seekTo(0);
        this.videoWidth = aMedia.getVideoWidth();
        this.videoHeight = aMedia.getVideoHeight();
        int screenWidth = DisplayUtil.getScreenWidth(this.getApplicationContext());
        // Example: a 1920x1080 video on a screen 1080 pixels wide gives 1080*1080/1920 = 607.5,
        // truncated to 607 pixels of height.
        int scaledHeight = (int) (this.videoHeight * screenWidth * 1.0F / this.videoWidth);
        ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = scaledHeight;
        this.container.setLayoutParams(layoutParams);
        this.recorder.requestPermission(this);
    }

    /**
     * End of playback ends the recording phase and starts the encode.
     */
    private void onPlaybackCompleted(MediaPlayer aMP) {
        this.encodeRecordedFile();
    }

    /**
     * Hands the permission result intent to the recorder's projection, then starts player,
     * recorder and animation back to back so the recording covers the whole playback.
     */
    private void beginRecording(Intent aIntent) {
        this.recorder.initProjection(-1, aIntent);
        // Profile 5 is QUALITY_720P by default; a profile name containing the first decoded text
        // switches to QUALITY_480P (4), otherwise one containing the second switches to
        // QUALITY_1080P (6).
        CamcorderProfile profile = CamcorderProfile.get(5);
        if (!TextUtils.isEmpty(this.profileName)) {
            if (this.profileName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(4);
            } else if (this.profileName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(6);
            }
        }

        this.recorder.startVirtualDisplay(this, this.withAudio, this.uiHandler, profile);
        // The animation is built from the player's duration so the drift ends when playback does.
        AnimationSet animationSet = this.createExitAnimation(this.mediaPlayer.getDuration());
        this.mediaPlayer.start();
        this.recorder.getRecorder().start();
        this.recorder.setRecording(true);
        this.textureView.startAnimation(animationSet);
    }

    /**
     * Runs inside the Observable. A first FFmpeg pass combines the recorded file with the source
     * path into a temporary file; a non-zero exit code sends an error to the emitter and nothing
     * else happens. A second pass crops that file to the container's on-screen rectangle,
     * reporting progress through the emitter, and writes the output path and exit code into the
     * shared bundle.
     */
    private void cropVideo(File aFile, Bundle bundle, ObservableEmitter<Integer> aEmitter) throws Exception {
        String tempPath = PathManager.newOutputPath();
        if (FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(aFile.getPath(), this.sourcePath, tempPath)) == 0) {
            // The raw recording is deleted once the first pass has succeeded.
            aFile.delete();
            String outputPath = PathManager.newOutputPath();
            int[] videoSize = FfmpegCommands.getVideoSize(tempPath);
            Point screenSize = ScreenUtil.getActivityScreenSize(this);
            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;
            long duration = FfmpegCommands.getDurationMillis(tempPath);
            // Statistics are reset before the callback is installed so the crop's progress starts
            // fresh.
            Config.resetStatistics();
            Config.enableStatisticsCallback(statistics -> {
                int time = statistics.getTime();
                // Progress is encoded time as a percentage of the temporary file's duration, e.g.
                // 3000 of 12000 ms gives 25; values are emitted only below the full duration, so
                // 100 appears once, after the crop.
                if (time < duration) {
                    aEmitter.onNext((int) (time * 100.0F / duration));
                }
            });
            int left = this.container.getLeft();
            int top = this.container.getTop();
            int width = this.container.getWidth();
            int height = this.container.getHeight();
            float screenHeightF = screenHeight;
            float screenWidthF = screenWidth;
            // the video is shown centre-cropped, so the larger of both ratios maps screen pixels to video pixels
            float heightRatio = screenHeightF * 1.0F / videoSize[1];
            float widthRatio = 1.0F * screenWidthF / videoSize[0];
            float scale = heightRatio > widthRatio ? heightRatio : widthRatio;
            // Example: a 1080x1920 temporary video on a 1080x2340 screen gives scale
            // max(2340/1920, 1080/1080) = 1.21875; a full-width container crops 1080/1.21875 = 886
            // pixels wide at x = (1080 - 886.15)/2 + left/scale = 96 when left is 0, and y is just
            // top/scale because the scaled heights match.
            int result = FFmpeg.execute(FfmpegCommands.buildCropPositionCommand(tempPath, outputPath,
                    (int) (width / scale), (int) (height / scale),
                    (int) ((videoSize[0] - screenWidthF / scale) / 2.0F + left / scale),
                    (int) ((videoSize[1] - screenHeightF / scale) / 2.0F + top / scale)));
            // Only a successful crop deletes the temporary file and records the output path;
            // otherwise handleResult finds no path and shows a toast.
            if (result == 0) {
                new File(tempPath).delete();
                bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
            }

            // The exit code is stored whatever it is.
            bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
            // 100 signals completion to handleResult even when the crop itself failed.
            aEmitter.onNext(100);
            aEmitter.onComplete();
        } else {
            aEmitter.onError(new Exception(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
    }

    /**
     * Shown when the Observable is subscribed; doFinally dismisses it however the stream ends.
     */
    private void showProgressDialog(Disposable disposed) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Receives each progress value: 100 ends the job, showing the success dialog if cropVideo
     * stored an output path and a toast otherwise; any other value rewrites the loading dialog's
     * message with the percentage between two decoded strings.
     */
    private void handleResult(Bundle aBundle, Integer progress) throws Exception {
        if (progress == 100) {
            if (aBundle != null && aBundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})) != null) {
                this.showSuccessDialog(aBundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            } else {
                ToastUtils.showToast(this.getApplicationContext(),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else {
            LoadingDialog.getDialog().setMessage(StringDecoder.decode(new byte[]{},
                    new byte[]{}) + progress + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Button of the failure dialog: reports RESULT_CANCELED (0) and closes.
     */
    private void cancelAndFinish(DialogInterface aDialog, int aWhich) {
        this.setResult(0);
        this.finish();
    }

    /**
     * Opens the saved video by name and path, then closes the activity.
     */
    private void openSavedFile(File aFile, DialogInterface aDialog, int aWhich) {
        FileOpener.open(this, aFile.getName(), aFile.getAbsolutePath());
        this.finish();
    }

    private void finishOnClick(DialogInterface aDialog, int aWhich) {
        this.finish();
    }

    /**
     * Stops the recorder and accepts its file only if it exists and holds at least 100 bytes; a
     * missing, null or smaller file goes to the failure dialog instead.
     */
    public final void encodeRecordedFile() {
        File recordedFile = this.recorder.stopRecording();
        if (recordedFile != null && recordedFile.exists() && recordedFile.length() >= 100L) {
            // Flag 128 is FLAG_KEEP_SCREEN_ON, held while encoding and cleared by the success
            // dialog or onDestroy.
            this.getWindow().addFlags(128);
            Bundle bundle = new Bundle();
            // The bundle is written by cropVideo and read by handleResult once progress reaches
            // 100. The stream is disposed on DESTROY, and errors such as a failed first FFmpeg
            // pass become a short toast with the exception message.
            Observable.<Integer>create(emitter -> cropVideo(recordedFile, bundle, emitter))
                    .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                    .doOnSubscribe(disposable -> showProgressDialog(disposable))
                    .doFinally(() -> LoadingDialog.dismissDialog())
                    .subscribe(progress -> handleResult(bundle, progress),
                            error -> ToastUtils.showShort(error.getMessage()));
            return;
        }
        this.showFailureDialog();
    }

    /**
     * Shown when no usable recording exists; its only button cancels and finishes.
     */
    public final void showFailureDialog() {
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> cancelAndFinish(dialog, which)).show();
    }

    public final void showSuccessDialog(String aPath) {
        this.getWindow().clearFlags(128);
        // The media scanner is told about the new file so it becomes visible to other apps.
        MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{aPath}, null, null);
        File file = new File(aPath);
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{},
                        new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> openSavedFile(file, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> finishOnClick(dialog, which)).show();
        // RESULT_OK (-1) with the output path is set as soon as the dialog is shown, so it stands
        // whichever button is pressed.
        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                file.getPath());
        this.setResult(-1, intent);
    }

    /**
     * Builds a zoom then a drift: the scale runs from 1 to scaleFactor about pivots given as
     * fractions of the view, and a translation by 10% of the view's size starts when the scale
     * ends and fills the rest of totalDuration; fillAfter keeps the final transform on screen.
     */
    public final AnimationSet createExitAnimation(int totalDuration) {
        float scale = this.scaleFactor;
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, scale, 1.0F, scale, 1, this.pivotX, 1, this.pivotY);
        // Example: speedLevel 35 gives 2000 - 420 = 1580 ms of zoom; with a 10000 ms video the
        // drift then takes 8420 ms.
        int scaleDuration = 2000 - this.speedLevel * 12;
        long scaleDurationMillis = scaleDuration;
        scaleAnimation.setDuration(scaleDurationMillis);
        float deltaX;
        float deltaY;
        // Type 2 moves left and down, 3 right and up, 4 (the intent default) left and up, anything
        // else right and down.
        switch (this.animationType) {
            case 2:
                deltaX = -0.1F;
                deltaY = 0.1F;
                break;
            case 3:
                deltaX = 0.1F;
                deltaY = -0.1F;
                break;
            case 4:
                deltaX = -0.1F;
                deltaY = -0.1F;
                break;
            default:
                deltaX = 0.1F;
                deltaY = 0.1F;
        }

        // Type 1 is RELATIVE_TO_SELF, so the deltas are fractions of the view's own width and
        // height.
        TranslateAnimation translateAnimation = new TranslateAnimation(1, 0.0F, 1, deltaX, 1, 0.0F, 1, deltaY);
        translateAnimation.setStartOffset(scaleDurationMillis);
        translateAnimation.setDuration(totalDuration - scaleDuration);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Reads every setting from the launching intent; missing extras fall back to portrait, scale
     * 35, pivots 50, speed 35 and type 4.
     */
    public final void readIntentExtras() {
        boolean landscape = this.getIntent()
                .getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        this.trimEnabled = this.getIntent()
                .getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if (landscape) {
            // 0 is landscape and 1 portrait orientation.
            this.setRequestedOrientation(0);
        } else {
            this.setRequestedOrientation(1);
        }

        this.sourcePath = this.getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        this.profileName = this.getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int scaleValue = this.getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 35);
        this.pivotX = this.getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 50) * 1.0F
                / 100.0F;
        this.pivotY = this.getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 50) * 1.0F
                / 100.0F;
        this.speedLevel = this.getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 35);
        this.animationType = this.getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 4);
        // Dividing by 25 turns the default 35 into a 1.4x zoom.
        this.scaleFactor = scaleValue * 1.0F / 25.0F;
    }

    /**
     * Creates the MediaPlayer on the current surface with the prepared and completion listeners
     * that drive the rest of the flow; a missing source file only shows a short toast, and any
     * exception is printed and not rethrown.
     */
    public final void init() {
        try {
            File sourceFile = new File(this.sourcePath);
            if (!sourceFile.exists()) {
                Toast.makeText(this,
                        StringDecoder.decode(new byte[]{}, new byte[]{}), 0).show();
            }

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
            this.mediaPlayer.setSurface(this.surface);
            // Stream type 3 is STREAM_MUSIC.
            this.mediaPlayer.setAudioStreamType(3);
            this.mediaPlayer.setOnPreparedListener(player -> adjustVideoLayout(player));
            this.mediaPlayer.setOnCompletionListener(player -> onPlaybackCompleted(player));
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The player needs a surface, so init is deferred until onSurfaceTextureAvailable; destruction
     * clears the stored surface and returning true lets the texture be released.
     */
    public final void initListener() {
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height){

            }

            @Override
            public void onSurfaceTextureUpdated (SurfaceTexture surface){

            }
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            BanyunRecordActivity.assignSurface(BanyunRecordActivity.this, new Surface(surface));
            BanyunRecordActivity.startPlayer(BanyunRecordActivity.this);
        }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                BanyunRecordActivity.assignSurface(BanyunRecordActivity.this, null);
                return true;
            }


        });
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Only request code 11 is handled; RESULT_OK (-1) starts recording after a 500 ms delay
        // and any other result closes the activity.
        if (aRequestCode == 11) {
            if (aResultCode == -1) {
                new Handler().postDelayed(() -> beginRecording(aData), 500L);
            } else {
                this.finish();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is FEATURE_NO_TITLE and flag 1024 FLAG_FULLSCREEN; on API 19+ the decor view
        // also lays out fullscreen, and on API 28+ cutout mode 1 (short edges) lets content reach
        // into a display cutout.
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 19) {
            this.getWindow().getDecorView().setSystemUiVisibility(1024);
        }

        if (sdkInt >= 28) {
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = 1;
            this.getWindow().setAttributes(attributes);
        }

        this.setContentView(R.layout.activity_banyun_record);
        this.uiHandler = new Handler();
        DisplayUtil.setupWindow(this);
        this.getSupportActionBar().hide();
        this.readIntentExtras();
        // Without a source path there is nothing to play, so the activity toasts and finishes
        // before any views or the recorder are bound.
        if (TextUtils.isEmpty(this.sourcePath)) {
            ToastUtils.showToast(this.getApplicationContext(),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            this.finish();
        } else {
            this.textureView = (TextureView) this.findViewById(R.id.videoView);
            this.container = (RelativeLayout) this.findViewById(R.id.rl);
            this.recorder = ScreenRecorder.getInstance();
            this.initListener();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the recorder and releases the player, each only if it was created.
        this.getWindow().clearFlags(128);
        if (this.recorder != null) {
            this.recorder.stopRecording();
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics session tracking, paired with the call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
