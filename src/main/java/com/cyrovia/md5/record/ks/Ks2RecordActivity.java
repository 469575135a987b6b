/*
 * Plays a local video full-width inside a container, records the screen while it plays, and then
 * crops the capture down to that container with FFmpeg. Control runs from onCreate through the
 * texture listener to init, where MediaPlayer preparation leads to onVideoPrepared, which sizes
 * the container and asks the recorder for permission; onActivityResult then starts capture and
 * playback together. When playback completes, processRecordedVideo stops the recorder and runs two
 * FFmpeg passes inside an Rx observable that reports percent progress to a loading dialog. A
 * looping pair of animators decorates the view while the player is playing, and the recorder is a
 * shared instance that onDestroy also stops.
 */
package com.cyrovia.md5.record.ks;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.util.DisplayUtil;
import app.util2.ScreenUtil;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.screen.ScreenRecorder;
import app.main.core.util.GradientUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.main.file.FileOpener;
import app.rx.lifecycle.RxLifecycleUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.arthenica.mobileffmpeg.Config;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.HomeActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class Ks2RecordActivity extends RxAppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});
    public TextureView textureView;
    /**
     * Source video path and quality label, both read from the launching intent in
     * readIntentExtras; an empty path makes onCreate finish before any view is wired.
     */
    public String videoPath;
    public String quality;

    /**
     * Created from the TextureView's SurfaceTexture when it becomes available and cleared when it
     * is destroyed; init hands it to the MediaPlayer, so init must not run before the listener has
     * set it.
     */
    public Surface surface;
    public MediaPlayer mediaPlayer;
    /**
     * Never set to true in this class, so startVirtualDisplay is always asked to record without
     * audio.
     */
    public boolean recordAudio = false;
    public ScreenRecorder recorder;
    /**
     * Created in onCreate and passed to the recorder's virtual display in startRecording.
     */
    public Handler handler;
    /**
     * Frame size of the source video, stored once the player is prepared.
     */
    public int videoWidth;
    public int videoHeight;
    public ViewGroup videoContainer;
    public View transBgView;
    public ViewGroup midIv;
    public View glowView;
    public String startColor = StringDecoder.decode(new byte[]{}, new byte[]{}), endColor = StringDecoder.decode(new byte[]{}, new byte[]{}), midColor = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Default only; readIntentExtras replaces it from the width percentage, and the value then
     * serves as the overlay gradient radius, the midIv margins and the peak of the midIv
     * animation.
     */
    public int cornerRadius = 180;


    /**
     * Positive button of the saved dialog: hands the output file to FileOpener by name and
     * absolute path, then closes the screen.
     */
    private void onSaveConfirmed(File outFile, DialogInterface dialog, int which) {
        FileOpener.open(this, outFile.getName(), outFile.getAbsolutePath());
        finish();
    }

    /**
     * Negative button of the saved dialog; the RESULT_OK intent set in showSavedDialog still
     * stands when the screen closes.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs once prepare() succeeds in init. Rewinds, stores the frame size and sizes the container
     * to full screen width with the video's aspect ratio, then asks the recorder for permission;
     * capture itself only starts later, in onActivityResult.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        mp.seekTo(0);

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        int sw = DisplayUtil.getScreenWidth(getApplicationContext());

        // Height follows the aspect ratio: a 1920x1080 video on a 1080-pixel-wide screen gives
        // 1080 * 1080 / 1920 = 607.5, truncated to 607.
        int sh = (int) (videoHeight * sw * 1.0f / videoWidth);

        ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();


        layoutParams.width = sw;
        layoutParams.height = sh;

        videoContainer.setLayoutParams(layoutParams);
        recorder.requestPermission(this);
    }

    /**
     * The end of playback is what ends a normal recording, so the clip length fixes the capture
     * length.
     */
    private void onVideoCompleted(MediaPlayer mp) {
        processRecordedVideo();
    }

    /**
     * Starts capture once the grant arrives. The projection is initialised before the virtual
     * display is created; playback and the animations begin just before the media recorder starts
     * and the recording flag is set, in that order.
     */
    private void startRecording(Intent intent) {
        recorder.initProjection(-1, intent);
        // 720p is the default; a non-empty quality string switches to 480p or 1080p when it
        // contains the matching marker, and the 480p marker is checked first, so it wins if both
        // appear.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);

        if (!TextUtils.isEmpty(quality)) {
            if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (quality.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            }
        }
        recorder.startVirtualDisplay(this, recordAudio, handler, profile);
        mediaPlayer.start();
        startAnimations();
        recorder.getRecorder().start();
        recorder.setRecording(true);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == -1) {
                // The intent carrying the grant is kept by the lambda and used 500 ms later on a
                // new Handler tied to the calling thread's looper.
                new Handler().postDelayed(() -> startRecording(data), 500);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_record_ks2);
        handler = new Handler();
        DisplayUtil.setupWindow(this);
        getSupportActionBar().hide();
        readIntentExtras();

        // Without a source path there is nothing to play or record, so the screen closes before
        // any listener is attached.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            return;
        }
        textureView = (TextureView) findViewById(R.id.videoView);
        videoContainer = findViewById(R.id.rl);
        transBgView = findViewById(R.id.transBgView);

        // The overlay gradient uses cornerRadius with the start and end colours; midIv gets a
        // radius-2 gradient from midColor to endColor, the same pair the animation restores at its
        // end.
        GradientDrawable gradientDrawable = GradientUtils.createGradient(cornerRadius , Color.TRANSPARENT, Color.WHITE, startColor, endColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transBgView.setBackground(gradientDrawable);
        }
        midIv = findViewById(R.id.midIv);
        glowView = findViewById(R.id.guangIv);
        GradientDrawable drawable = GradientUtils.createGradient(2,
                Color.TRANSPARENT,
                Color.WHITE,
                midColor,
                endColor);
        midIv.setBackground(drawable);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) midIv.getLayoutParams();
        // Margins equal to cornerRadius inset midIv on every side; the second animator moves
        // midIv's property from 0 up to this same value and back.
        params.setMargins(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        recorder = ScreenRecorder.getInstance();
        initListener();
    }


    /**
     * Builds two 800 ms animators that trigger each other: the glow goes from -200 to 1280 after a
     * 500 ms delay, then midIv goes 0 to cornerRadius and back. Each end handler starts the other
     * only while the player is still playing, so the loop stops once playback ends; the delay
     * stays set on restarts, so one cycle lasts 500 + 800 + 800 = 2100 ms.
     */
    public final void startAnimations() {
        ObjectAnimator animatorDrop = ObjectAnimator.ofFloat(glowView, StringDecoder.decode(new byte[]{}, new byte[]{}),
                -200f, 1280f)
                .setDuration(800);
        animatorDrop.setStartDelay(500);
        ObjectAnimator animatorDrop2 = ObjectAnimator.ofFloat(midIv, StringDecoder.decode(new byte[]{}, new byte[]{}), 0,
                cornerRadius, 0).setDuration(800);
        animatorDrop2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // During the midIv pass the overlay is hidden and midIv switches to a
                // midColor-to-startColor gradient; onAnimationEnd puts both back.
                transBgView.setVisibility(View.INVISIBLE);
                GradientDrawable drawable = GradientUtils.createGradient(2, Color.TRANSPARENT, Color.WHITE, midColor,
                        startColor);
                midIv.setBackground(drawable);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transBgView.setVisibility(View.VISIBLE);
                GradientDrawable drawable = GradientUtils.createGradient(2,
                        Color.TRANSPARENT,
                        Color.WHITE,
                        midColor,
                        endColor);
                midIv.setBackground(drawable);
                if (mediaPlayer.isPlaying()) {
                    animatorDrop.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorDrop.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mediaPlayer.isPlaying()) {
                    animatorDrop2.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorDrop.start();
    }

    /**
     * Stops the recorder and processes the capture only if the returned file exists and holds at
     * least 100 bytes; a null, missing or smaller file counts as no recording and shows the
     * no-file dialog instead.
     */
    public final void processRecordedVideo() {
        File outFile = recorder.stopRecording();
        if (outFile != null && outFile.exists() && outFile.length()>=100) {
            // The screen stays on during the FFmpeg passes; showSavedDialog and onDestroy clear
            // the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Bundle result = new Bundle();
            // The Bundle is shared: processVideo fills it before emitting 100, and
            // onProcessProgress reads it on that value. The chain ends on activity destroy, the
            // loading dialog is shown on subscribe and dismissed on completion, error or disposal,
            // and errors surface as a short toast of their message.
            Observable.<Integer>create(e -> processVideo(outFile, result, e)).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                    .doOnSubscribe(this::onProcessSubscribed)
                    .doFinally(LoadingDialog::dismissDialog)
                    .subscribe(integer -> onProcessProgress(result, integer), throwable -> {
                        ToastUtils.showShort(throwable.getMessage());
                    });
        } else {
            showNoFileDialog();
        }
    }

    /**
     * The first pass runs FFmpeg on the raw capture and the source video into a temporary file;
     * only after it succeeds is the capture deleted and the crop pass run. A first-pass failure
     * emits an error, while a crop failure still emits 100 with only the return code in the
     * result, which onProcessProgress reports as a toast.
     */
    private void processVideo(File outFile, Bundle result, ObservableEmitter<Integer> e) throws Exception {
        String tempFile = PathManager.newOutputPath();
        String[] cmd = FfmpegCommands.buildSimpleVideoCommand(outFile.getPath(), videoPath, tempFile);
        int returnCode = FFmpeg.execute(cmd);

        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            outFile.delete();
            String destFile = PathManager.newOutputPath();
            int[] wh = FfmpegCommands.getVideoSize(tempFile);
            Point realScreenSize = ScreenUtil.getActivityScreenSize(this);
            int realScreenWidth = realScreenSize.x;
            int realScreenHeight = realScreenSize.y;

            // Progress is the FFmpeg statistics time as a percentage of the temp file's duration,
            // with statistics reset first so the count starts from this pass: 4500 ms into a 9000
            // ms file reports 50. Times at or past the duration are dropped, so 100 comes only
            // after the crop pass returns.
            long duration = FfmpegCommands.getDurationMillis(tempFile);
            Config.resetStatistics();
            Config.enableStatisticsCallback(statistics -> {
                int itime = statistics.getTime();
                if (itime < duration) {
                    e.onNext((int) (itime * 100.0f / duration));
                }
            });
            // scale is the larger of the two screen-to-frame ratios, treating wh[0] as frame width
            // and wh[1] as height, so the frame is taken to fill the screen with the overflowing
            // axis centred. For a 1080x2340 screen and a 720x1280 frame the ratios are 1.5 and
            // 1.828125, so scale is 1.828125.
            float scale = 0;
            int left = videoContainer.getLeft();
            int top = videoContainer.getTop();
            int width = videoContainer.getWidth();
            int height = videoContainer.getHeight();

            // Map the container's screen bounds into pixel coordinates of the recorded frame
            if ((realScreenHeight * 1.0f / wh[1]) > (realScreenWidth * 1.0f / wh[0])) {
                scale = realScreenHeight * 1.0f / wh[1];
            } else {
                scale = realScreenWidth * 1.0f / wh[0];
            }

            // Each offset is the container position in frame pixels plus half the overflow on that
            // axis. Continuing the example, a container at left 0, top 500, sized 1080x608, gives
            // x = (720 - 590.8) / 2 = 64, y = 273 + 0 = 273 and a 590x332 crop.
            int cropXOffset = (int) (left / scale + (wh[0] - realScreenWidth / scale) / 2);
            int cropYOffset = (int) (top / scale + (wh[1] - realScreenHeight / scale) / 2);
            int cropWidth = (int) (width / scale);
            int cropHeight = (int) (height / scale);
            Log.i(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + cropWidth + StringDecoder.decode(new byte[]{}, new byte[]{}) + cropHeight + StringDecoder.decode(new byte[]{}, new byte[]{}) + cropXOffset + StringDecoder.decode(new byte[]{}, new byte[]{}) + cropYOffset);
            String[] scaleCmd = FfmpegCommands.buildCropPositionCommand(tempFile,
                    destFile,
                    cropWidth,
                    cropHeight,
                    cropXOffset,
                    cropYOffset);
            returnCode = FFmpeg.execute(scaleCmd);
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                // The temp file is removed and the output path stored only after a successful
                // crop; the return code is stored either way.
                new File(tempFile).delete();
                result.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), destFile);
            }
            result.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), returnCode);
            e.onNext(100);
            e.onComplete();
        } else {
            e.onError(new Exception(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
    }

    /**
     * Shows the loading dialog when the chain subscribes; the doFinally in processRecordedVideo
     * dismisses it.
     */
    private void onProcessSubscribed(Disposable it) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * 100 is the terminal value: it opens the saved dialog when the result holds an output path
     * and otherwise shows a failure toast; any lower value rewrites the loading dialog message
     * with the percentage.
     */
    private void onProcessProgress(Bundle result, Integer integer) throws Exception {
        if (integer == 100) {
            if (result != null && result.getString(StringDecoder.decode(new byte[]{}, new byte[]{})) != null) {
                showSavedDialog(result.getString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            } else {
                ToastUtils.showToast(getApplicationContext(),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else {
            LoadingDialog.getDialog().setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + integer + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Only button of the no-file dialog: returns RESULT_CANCELED to the caller and closes.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        finish();
    }


    public final void showNoFileDialog() {
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
        .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
        .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                (dialog, which) -> onCancelClicked(dialog, which))
            .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Clears keep-screen-on, asks the media scanner to index the output and offers to open it. The
     * RESULT_OK intent with the path is set right after the dialog is shown, before the user picks
     * a button, so both buttons finish with that result.
     */
    public final void showSavedDialog(String outputPath) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputPath}, null, null);

        final File outFile = new File(outputPath);
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> onSaveConfirmed(outFile, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> onDiscardConfirmed(dialog, which))
                .show();

        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                outFile.getPath());
        setResult(RESULT_OK, intent);
    }

    /**
     * Reads orientation, source path, quality and width percentage. A true boolean extra locks
     * landscape, otherwise portrait; the percentage defaults to 20, so on a 1080-pixel-wide screen
     * cornerRadius becomes 1080 * 20 / 2 / 100 = 108.
     */
    public final void readIntentExtras() {

        if (getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        videoPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        quality = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int wPercent = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 20);
        cornerRadius = (int) (ScreenUtil.getRealScreenSize(this).x * wPercent / 2f / 100);

    }

    /**
     * Creates and prepares the player on the current surface; once prepare() succeeds the prepared
     * listener carries the flow on through onVideoPrepared. A missing file only shows a toast, and
     * any exception is printed, leaving the player unprepared so the permission request is never
     * made.
     */
    public void init() {
        try {
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                Toast.makeText(this, StringDecoder.decode(new byte[]{}, new byte[]{}), Toast.LENGTH_SHORT).show();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoFile.getAbsolutePath());
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(mp -> onVideoPrepared(mp));
            mediaPlayer.setOnCompletionListener(mp -> onVideoCompleted(mp));
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback setup waits for the TextureView surface. When it appears, init runs only if
     * HomeActivity.navView is null or its last menu item has the navigation_notifications id;
     * otherwise no player is created.
     */
    public final void initListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (HomeActivity.navView == null || HomeActivity.navView.getMenu().getItem(
                        HomeActivity.navView.getMenu().size()-1).getItemId()==R.id.navigation_notifications) {
                    init();
                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }


    /**
     * Reports page pause and resume to the analytics agent alongside the activity lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
