/*
 * Plays a video full screen while ScreenRecorder captures the display, so the recording is a
 * screen capture of the playback. onCreate reads the launch extras, exits if there is no video
 * path and asks for capture permission. An OK result on request 11 starts the projection, the
 * recorder, playback and the recorder's inner start in that order, plus an optional blurred
 * background and an optional SweepAnimator driven by a Timer. When playback completes, the
 * recording is stopped and checked, and a dialog offers to open it, replace its audio or close.
 * onDestroy stops the recorder and cancels the timer on every exit path.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.rx.lifecycle.RxLifecycleUtils;
import app.screen.ScreenRecorder;
import app.screen.SweepAnimator;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.util.DisplayUtil;
import app.util.ToastUtils;
import app.main.file.FileOpener;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.ReplaceAudioActivity;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;

public class RecordVideoActivity extends RxAppCompatActivity {

    public ViewGroup rootLayout;
    public VideoView videoView;

    public ScreenRecorder recorder;
    public Handler handler;

    public String videoPath;
    public boolean audioEnabled;

    /**
     * When false, requestFrame returns at once, so the blurred background is never drawn.
     */
    public boolean thumbnailEnabled;
    public boolean timerEnabled;

    public Timer timer;
    public Bundle extras;

    public ImageView topImage;

    public static final String EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Frames are shrunk by this factor before blurring; 1080 × 1920 becomes 135 × 240.
     */
    public int scaleDivisor = 8;

    /**
     * Reads a frame from videoPath with a fresh retriever that is always released. The first
     * argument is the playback position in milliseconds, and multiplying by 1000 gives the
     * microseconds getFrameAtTime expects, so 2500 becomes 2,500,000 µs, which is 2.5 s.
     */
    private Bitmap extractFrame(int seconds, Integer frameTime) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(seconds * 1000);
        }catch (IllegalArgumentException  e){
            e.printStackTrace();
        }catch (RuntimeException axisX){
            axisX.printStackTrace();
        }finally {
            try {
                retriever.release();
            }catch (RuntimeException axisX){
                axisX.printStackTrace();
            }
        }

        // Reached only when setDataSource or getFrameAtTime threw, and the message ends up in the
        // toast from requestFrame's error handler.
        throw new Exception(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void setBlurredBackground(Bitmap bitmap) throws Exception {
        try {
            // Scaling down before AppUtils.blurBitmap keeps the blur input small; integer division
            // drops remainders.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaleDivisor, bitmap.getHeight() / scaleDivisor, false);
            bitmap = AppUtils.blurBitmap(bitmap, 5);
            rootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

            // Asks for the next frame at the current position, so each finished background starts
            // the next extraction and the background keeps following playback until a step fails
            // or the thumbnail is off.
            requestFrame(videoView.getCurrentPosition());
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void onShareClick(File file, DialogInterface dialog, int which) {
        FileOpener.open(this, file.getName(), file.getAbsolutePath());
        finish();
    }

    /**
     * Passes both the recorded file and the source video to ReplaceAudioActivity; unlike the share
     * button, it leaves this screen open.
     */
    private void onEditAudioClick(File file, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, ReplaceAudioActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), file.getAbsolutePath());
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        startActivity(intent);
    }

    private void onCloseClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Runs when playback ends, which is also when the recording is stopped.
     */
    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        File output = recorder.stopRecording();
        // Same rule as the screen recorder: a null, missing or under-100-byte file is treated as a
        // failure and shown as an error.
        if (output == null || !output.exists() || output.length() < 100) {
            showErrorDialog();
            return;
        }
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { output.toString() }, null, null);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(output.getAbsolutePath()))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onShareClick(output, dialog, which))
                .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onEditAudioClick(output, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onCloseClick(dialog, which))
                .show();
        // Set after the dialog opens, so the caller receives RESULT_OK with the file path
        // whichever button later finishes the activity.
        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), output.getPath());
        setResult(RESULT_OK, intent);
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void requestFrame(int position) {
        if (!thumbnailEnabled) {
            return;
        }
        // Wraps one extraction in an Observable composed with RxLifecycleUtils.bindAutoTransformer
        // for this activity; a success feeds setBlurredBackground and any error is shown as a
        // short toast of its message.
        Observable.just(position).map(integer -> extractFrame(position, integer)).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(bitmap -> setBlurredBackground(bitmap), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    public final void readIntentExtras() {
        // Defaults apply when extras are absent: portrait orientation, no thumbnail and the timer
        // on.
        boolean landscape = getIntent().getBooleanExtra(
               StringDecoder.decode(new byte[]{}, new byte[]{}),false
       );
        thumbnailEnabled = getIntent().getBooleanExtra(
                StringDecoder.decode(new byte[]{}, new byte[]{}),false
        );
        timerEnabled = getIntent().getBooleanExtra(
               StringDecoder.decode(new byte[]{}, new byte[]{}),true
        );
        // The whole extras Bundle is kept and handed to SweepAnimator when the timer starts.
        extras = getIntent().getExtras();


        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // May be null; onCreate checks this value and closes the screen before any view or
        // recorder is set up.
        videoPath = getIntent().getStringExtra(
                StringDecoder.decode(new byte[]{}, new byte[]{})
        );
    }

    public final void initListener() {
        videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(mediaPlayer));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the permission request made in onCreate; other codes are ignored.
        if (requestCode != 11) {
            return;
        }
        if (resultCode == RESULT_OK) {
            recorder.initProjection(resultCode, data);
            // Recording starts before playback so the opening frames of the video are captured.
            recorder.startRecording(this, audioEnabled, handler);

            videoView.setVideoPath(videoPath);
            videoView.start();

            recorder.getRecorder().start();
            // The recorder's inner start and the recording flag are set only after playback has
            // begun.
            recorder.setRecording(true);

            requestFrame(videoView.getCurrentPosition());

            if (timerEnabled) {
                timer = new Timer();
                new SweepAnimator(this).startAnimation(videoPath, timer, extras);
            }
        } else {
            // A refused capture permission closes the screen, since there is nothing to record.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏应用程序标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // From Android P on, the window may draw into the display cutout along the short edges, so
        // the video fills the full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_record);
        handler = new Handler();

        DisplayUtil.setupWindow(this);
        getSupportActionBar().hide();

        readIntentExtras();

        if (TextUtils.isEmpty(videoPath)) {
            // Leaving here means recorder and timer stay null, which is why onDestroy checks both.
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            return;
        }
        videoView = (VideoView) findViewById(R.id.video);
        rootLayout = (ViewGroup) findViewById(R.id.root);
        recorder = ScreenRecorder.getInstance();
        // The permission result arrives later in onActivityResult, after audioEnabled below has
        // been read.
        recorder.requestPermission(this);

        audioEnabled = getIntent().getBooleanExtra(
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                true
        );
        topImage = (ImageView) findViewById(R.id.topIv);
        topImage.setVisibility(View.INVISIBLE);
        initListener();

        initOptional();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any recording left running when the screen closes before playback completes.
        if (recorder != null) {
            recorder.stopRecording();
        }
        // The timer exists only if timerEnabled was true and recording started; cancelling it
        // stops the SweepAnimator tasks scheduled on it.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the Umeng analytics agent can track time on this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDialogCancel(dialog, which))
                .show();
    }

    public final void initOptional() {
    }
}
