/*
 * Plays a local video full-width on a TextureView while recording the screen, then crops the
 * capture to the player area with FFmpeg and offers the result. onCreate reads the intent extras
 * and installs a surface listener. When the surface exists, init prepares the MediaPlayer, and
 * setupVideoLayout sizes the container and asks the recorder for permission. A successful result
 * with request code 11 starts recording and playback after a delay. Playback completion runs
 * cropAndSave, which runs two FFmpeg passes on an Rx stream; the fields are the state shared
 * between these callbacks.
 */
package com.cyrovia.md5.record;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.DisplayUtil;
import app.util2.ScreenUtil;
import app.core.StringDecoder;
import app.calc.JsonRecordStore;
import app.screen.ScreenRecorder;
import app.util.ToastUtils;
import app.util.LoadingDialog;
import app.main.file.FileOpener;
import app.rx.lifecycle.RxLifecycleUtils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.arthenica.mobileffmpeg.Config;
import com.google.android.material.navigation.NavigationBarView;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.HomeActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DyRecordActivity extends RxAppCompatActivity {
    public static final String DECODED_TEXT = StringDecoder.decode(new byte[]{},
            new byte[]{});
    public RelativeLayout container;
    public MediaPlayer mediaPlayer;
    public TextureView textureView;
    /**
     * Peak scale for the zoom animation, set as 1 + zoom extra / 100; the default extra of 30
     * gives 1.3.
     */
    public float zoomScale;
    /**
     * Fraction from an intent percentage; the default 50 gives 0.5. heightRatio is derived the
     * same way.
     */
    public float widthRatio;
    public float heightRatio;
    public int videoWidth;
    public int videoHeight;
    /**
     * Passed to startVirtualDisplay; nothing shown here changes it from false.
     */
    public boolean playing = false;
    public Handler handler;
    public ScreenRecorder recorder;
    /**
     * Set by the TextureView listener through attachSurface and handed to the MediaPlayer in init;
     * it is null again once the texture is destroyed.
     */
    public Surface surface;
    public String videoPath;
    public boolean muted;
    /**
     * Raw intent text; startRecording checks it for two substrings to choose the recording
     * profile.
     */
    public String qualityHint;

    /**
     * Divided by 100 and passed to buildSpeedCommand as a float factor, so the default 110 gives
     * 1.1.
     */
    public int cropPercent;

    /**
     * Static setter that stores the surface on the given activity and returns the same surface
     * unchanged.
     */
    public static Surface attachSurface(DyRecordActivity parent, Surface surface) {
        parent.surface = surface;
        return surface;
    }

    /**
     * Runs as the prepared listener. It picks the start position, fits the container to the
     * video's aspect ratio, and only then requests screen capture, so recording cannot begin
     * before the player is ready.
     */
    private void setupVideoLayout(MediaPlayer mp) {
        mp.seekTo(0);
        if (!JsonRecordStore.isFeatureEnabled()) {
            // When the feature flag is off, this second seek overrides the first, so playback
            // starts 3 seconds in.
            mp.seekTo(3000);
        }

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        int width = DisplayUtil.getScreenWidth(this.getApplicationContext());
        // Keeps the aspect ratio at full screen width: a 1920x1080 video on a 1080-pixel-wide
        // screen gives 1080*1080/1920, or 607 after truncation. A zero video width would break
        // this step.
        int height = (int) (width * videoHeight * 1.0f / videoWidth);

        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = width;
        params.height = height;
        container.setLayoutParams(params);

        recorder.requestPermission(DyRecordActivity.this);
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        cropAndSave();
    }

    /**
     * Called from onActivityResult with the projection grant. The virtual display is started
     * before the player and MediaRecorder, so capture is running when the first frames play.
     */
    private void startRecording(Intent data) {
        recorder.initProjection(Activity.RESULT_OK, data);

        // 720p is the default; a matching hint swaps in 480p or 1080p.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        if (!TextUtils.isEmpty(qualityHint)) {
            if (qualityHint.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (qualityHint.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            }
        }
        recorder.startVirtualDisplay(this, playing, handler, profile);

        // The zoom animation lasts the whole video, so it returns to scale 1 as playback ends.
        animateZoom(mediaPlayer.getDuration());
        mediaPlayer.start();
        recorder.getRecorder().start();
        recorder.setRecording(true);
    }

    /**
     * Runs on the Observable created in cropAndSave and reports progress percentages through the
     * emitter. A failed first pass emits an error and returns without deleting the capture. After
     * the second pass it always emits 100 and completes, and the saved path goes into the bundle
     * only on success.
     */
    private void cropVideo(File file, final Bundle bundle, final ObservableEmitter<Integer> emitter) throws Exception {
        String output = PathManager.newOutputPath();
        // FFmpeg.execute returns 0 on success; the capture file is deleted only after its output
        // exists.
        int result = FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(file.getPath(), videoPath, output));
        if (result == 0) {
            file.delete();
        } else {
            emitter.onError(new Exception(StringDecoder.decode(new byte[]{}, new byte[]{})));
            return;
        }
        String savePath = PathManager.newOutputPath();//final save output

        // 根据裁剪后的宽高、屏幕宽高，和裁剪后的视频中容器区域信息，计算出最终容器裁剪视频的坐标信息
        int[] videoSize = FfmpegCommands.getVideoSize(output);

        Point p = ScreenUtil.getActivityScreenSize(this);
        final int sw = p.x;
        final int sh = p.y;

        // Progress is measured against the duration of the intermediate file. Resetting statistics
        // first stops earlier runs from feeding stale times into the callback.
        final long duration = FfmpegCommands.getDurationMillis(output);
        Config.resetStatistics();
        Config.enableStatisticsCallback(statistics -> {
            int time = statistics.getTime();
            if (time < duration) {
                // Example: time 4500 of a 9000 ms output gives 50. Values at or past the duration
                // are skipped, so 100 comes only from the final onNext.
                int progress = (int) (time * 100.0f / duration);
                emitter.onNext(progress);
            }
        });

        int left = container.getLeft();
        int top = container.getTop();
        int w = container.getWidth();
        int h = container.getHeight();
        float widthScale = sw * 1.0f / videoSize[0];//以裁剪后的视频宽为基准计算缩放比
        float heightScale = sh * 1.0f / videoSize[1];//以裁剪后的视频高为基准计算缩放比
        float scale;
        // Takes the larger of the two screen-to-video ratios, which models the video scaled to
        // cover the screen with the overflow centred off-screen.
        if (heightScale > widthScale) {
            scale = sh * 1.0f / videoSize[1];
        } else {
            scale = sw * 1.0f / videoSize[0];
        }
        // Maps container coordinates back into video pixels. Example: a 1080x1920 screen and a
        // 540x1080 video give scale 2 (2 vs 1.78). A container at top 200, 1080x607, then gives x
        // = 0 + (540-540)/2 = 0, y = 100 + (1080-960)/2 = 160, and a 540x303 crop.
        int x = (int) ((left / scale) + (videoSize[0] - sw / scale) / 2);
        int y = (int) ((top / scale) + (videoSize[1] - sh / scale) / 2);

        // crop
        result = FFmpeg.execute(FfmpegCommands.buildSpeedCommand(output, savePath,
                (float) cropPercent / 100,
                (int) (w / scale),
                (int) (h / scale),
                x, y));
        if (result == 0) {
            new File(output).delete();//delete the tmp video
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), savePath);
        }
        // The FFmpeg exit code is stored even on failure; the key is distinct from the save-path
        // key.
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        emitter.onNext(100);
        emitter.onComplete();
    }

    private void showProgress(Disposable d) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Values below 100 are progress and only update the dialog text. At 100 the outcome depends on
     * whether cropVideo stored a save path.
     */
    private void onCropResult(Bundle bundle, Integer result) throws Exception {
        if (result == 100) {
            if (bundle != null && bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})) != null) {
                showSaveResult(bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            } else {
                ToastUtils.showToast(this.getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else {
            LoadingDialog.getDialog().setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + result + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Clears the keep-screen-on flag set in cropAndSave and scans the file so the media library
     * picks it up. The OK result with the path is set before the user picks a dialog button, so
     * either button finishes with that result.
     */
    public final void showSaveResult(String savePath) {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{savePath}, null, null);
        final File shareFile = new File(savePath);
        new AlertDialog.Builder(DyRecordActivity.this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onShareClicked(shareFile, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDismissClicked(dialog, which))
                .show();

        Intent data = new Intent();
        data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), shareFile.getPath());
        setResult(Activity.RESULT_OK, data);
    }

    private void onShareClicked(File shareFile, DialogInterface dialog, int which) {
        FileOpener.open(this, shareFile.getName(), shareFile.getAbsolutePath());
        DyRecordActivity.this.finish();
    }

    private void onDismissClicked(DialogInterface dialog, int which) {
        DyRecordActivity.this.finish();
    }

    public final void showRecordFailedDialog() {
        new AlertDialog.Builder(DyRecordActivity.this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (dialog, which) -> onCancelClicked(dialog, which))
                .show();
    }

    /**
     * Entry point after playback completes. A missing capture, or one under 100 bytes, counts as a
     * failed recording. The crop work is tied to the activity lifecycle and is disposed on
     * DESTROY, and the loading dialog is shown on subscribe and dismissed on both paths.
     */
    public final void cropAndSave() {
        final File file = recorder.stopRecording();
        if (file == null || !file.exists() || file.length() < 100) {
            showRecordFailedDialog();
            return;
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止锁屏

        final Bundle bundle = new Bundle();
        Observable.<Integer>create(emitter -> cropVideo(file, bundle, emitter))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(disposable -> showProgress(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(result -> onCropResult(bundle, result),
                        e -> ToastUtils.showShort(e.getMessage()));

    }

    /**
     * Plays four animators together over the same duration: two run from 1 to zoomScale and back,
     * and two from 1 to 26 and back.
     */
    public final void animateZoom(int duration) {
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(textureView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, zoomScale, 1f).setDuration(duration);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(textureView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, zoomScale, 1f).setDuration(duration);

        ObjectAnimator oa3 = ObjectAnimator.ofFloat(textureView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, 26f, 1f).setDuration(duration);
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(textureView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1f, 26f, 1f).setDuration(duration);
        AnimatorSet as = new AnimatorSet();
        as.playTogether(oa2, oa1, oa3, oa4);
        as.start();
    }

    /**
     * Must run before videoPath is checked in onCreate. Absent extras fall back to the defaults,
     * giving zoom 1.3, speed factor 1.1 and ratios 0.5.
     */
    public final void readIntentExtras() {
        boolean landscape = getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        muted = getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if (landscape) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        videoPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        qualityHint = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));

        int zoomIntValue = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 30);
        cropPercent = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 110);
        widthRatio = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 50) * 1.0f / 100;
        heightRatio = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 50) * 1.0f / 100;
        zoomScale = 1 + zoomIntValue * 1.0f / 100;
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        DyRecordActivity.this.setResult(Activity.RESULT_CANCELED);
        DyRecordActivity.this.finish();
    }

    /**
     * Builds and synchronously prepares the player on the current surface; the prepare call
     * triggers setupVideoLayout. Any exception is only printed, leaving mediaPlayer possibly
     * unprepared.
     */
    public void init() {
        try {
            File file = new File(videoPath);
            if (!file.exists()) {
                Toast.makeText(this, StringDecoder.decode(new byte[]{}, new byte[]{}), Toast.LENGTH_SHORT).show();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setSurface(surface);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(mp -> setupVideoLayout(mp));
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(mp));

            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void initListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is stored before init so that setDataSource is followed by
                // setSurface with a valid surface.
                DyRecordActivity.attachSurface(DyRecordActivity.this, new Surface(surface));
                // The player is created only when HomeActivity's static navView is null or its
                // last menu item is navigation_notifications; otherwise nothing plays.
                if (HomeActivity.navView == null) {
                    init();
                } else {
                    Menu menu = HomeActivity.navView.getMenu();
                    if (menu.getItem(menu.size() - 1).getItemId() == R.id.navigation_notifications) {
                        init();
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                DyRecordActivity.attachSurface(DyRecordActivity.this, null);
                // Returning true lets the view release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // The 500 ms delay runs startRecording on a fresh Handler; a denied request
                // finishes the activity.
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
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lays content under the status bar and, from P on, into the display cutout, so the
        // on-screen container position matches screen coordinates used in cropVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_banyun_record);
        handler = new Handler();
        DisplayUtil.setupWindow(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        readIntentExtras();

        // Finishes before views are bound, so no listener is set and no player is created.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(this.getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            this.finish();
            return;
        }

        textureView = (TextureView) findViewById(R.id.videoView);
        container = (RelativeLayout) findViewById(R.id.rl);
        recorder = ScreenRecorder.getInstance();

        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any active recording and releases the player so neither outlives the activity.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to MobclickAgent, paired with the onResume call below.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
