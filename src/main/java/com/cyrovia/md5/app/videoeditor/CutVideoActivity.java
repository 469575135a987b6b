/*
 * Lets the user pick a video or audio file, fills in its duration as the default end time, and
 * then runs an FFmpeg trim inside an RxJava Observable, handing the result bundle to
 * EditorTaskRunner. onCreate reads DemoInfo from the intent and opens the picker at once.
 * onActivityResult stores mediaPath, and afterSelectFile then fills the time fields. Both the cut
 * button and the quick cut button call handleAction, which parses the times and subscribes to a
 * stream that runs cutMedia. The fields mediaPath, outputPath and quickCut are shared between
 * these steps, and subclasses also use them.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util.ToastUtils;
import app.util.LoadingDialog;
import app.banner.AdLoader;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.File;
import java.math.BigDecimal;

/**
 * Cuts a time range out of a selected video or audio file.
 */
public class CutVideoActivity extends BaseActivity implements View.OnClickListener {
    public static final String logTag = StringDecoder.decode(
            new byte[]{}, new byte[]{});

    /**
     * Read from the intent in onCreate; its mHintId picks the title, the picker type, whether the
     * quick cut button appears and which command branch cutMedia takes.
     */
    public DemoInfo demoInfo;
    public TextView filePathView;
    public View handleButton;
    public EditText beginEdit;
    public EditText endEdit;
    /**
     * Null until a picker result arrives; onActivityResult closes the activity if it is still null
     * or the file does not exist.
     */
    public String mediaPath;

    // Set by the quick cut button, reset once the task finishes
    public boolean quickCut = false;

    /**
     * Replaced with a new path from PathManager on every run, both here and in DenoiseActivity.
     */
    public String outputPath = "";

    /**
     * The end time comes in a one-element array so it can be clamped here while the caller's
     * lambda captures only final values. Example: a duration of 12500 ms gives 12.5 s, so an end
     * of 20 becomes 12.5 and a start of 3 gives a length of 9.5.
     */
    private void cutMedia(String filePath, float[] endTime, float startTime, ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle bundle = new Bundle();
        long totalTime = FfmpegCommands.getDurationMillis(filePath);
        // Called with the emitter, bundle and total duration before the FFmpeg command runs.
        EditorTaskRunner.runWithProgress(emitter, bundle, totalTime);

        if (demoInfo.mHintId == R.string.demo_id_cutaudio) {
            if (endTime[0] > totalTime / 1000f) {
                endTime[0] = totalTime / 1000f;
            }

            // Audio output keeps the input's file extension; the video branch instead takes
            // PathManager.newOutputPath.
            outputPath = PathManager.newPath(PathManager.getFileExtension(filePath));
            // Start and length are passed as float text, for example "3.0" and "9.5"; FFmpeg's
            // return code is kept for the result bundle.
            int execute = FFmpeg.execute(FfmpegCommands.buildCommandWithFour(filePath, startTime + "", endTime[0] - startTime + "", outputPath));

            bundle.putString(StringDecoder.decode(new byte[]{},
                    new byte[]{}), filePath);
            bundle.putString(StringDecoder.decode(new byte[]{},
                    new byte[]{}), outputPath);
            bundle.putInt(StringDecoder.decode(new byte[]{},
                    new byte[]{}), execute);
        } else {
            if (endTime[0] > totalTime / 1000f) {
                endTime[0] = totalTime / 1000f;
            }

            int execute;
            outputPath = PathManager.newOutputPath();
            // Both commands get whole seconds because the casts truncate, so a start of 3.0 and a
            // length of 9.5 become 3 and 9; quickCut picks the box command over the dimension
            // command.
            if (quickCut) {
                execute = FFmpeg.execute(FfmpegCommands.buildBoxCommand(filePath, (int) startTime, (int) (endTime[0] - startTime), outputPath));
            } else {
                execute = FFmpeg.execute(FfmpegCommands.buildDimensionCommand(filePath, (int) startTime, (int) (endTime[0] - startTime), outputPath));
            }

            bundle.putString(StringDecoder.decode(new byte[]{},
                    new byte[]{}), filePath);
            bundle.putString(StringDecoder.decode(new byte[]{},
                    new byte[]{}), outputPath);
            bundle.putInt(StringDecoder.decode(new byte[]{},
                    new byte[]{}), execute);
        }

        // Exactly one bundle is emitted before completion, and handleAction's onSuccess receives
        // it.
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    private void showProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
    }

    /**
     * Runs from doFinally, so the quick cut flag is cleared after success, error or disposal
     * alike, and the next plain click uses the normal command.
     */
    private void hideProgress() throws Exception {
        LoadingDialog.dismissDialog();
        quickCut = false;
    }

    /**
     * The flag must be set before handleAction, because cutMedia reads it when the stream runs.
     */
    private void onQuickCutClick(View view) {
        quickCut = true;
        handleAction();
    }

    private void onSelectClick(View view) {
        selectFile();
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void afterSelectFile(int requestCode) {
        filePathView.setVisibility(View.VISIBLE);
        String s = StringDecoder.decode(
                new byte[]{},
                new byte[]{});
        filePathView.setText(s + mediaPath);

        // The quick cut button is only shown and wired for the video-cut mode.
        if (demoInfo.mHintId == R.string.demo_id_cutvideo) {
            findViewById(R.id.quickCutBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.quickCutBtn).setOnClickListener(this::onQuickCutClick);
        }
        showDuration(requestCode, mediaPath);
    }

    /**
     * Prefills the end field with the duration truncated to one decimal, so 12345 ms gives 12.345,
     * which is shown as "12.3". The time row and the handle button are only changed when the
     * duration is positive.
     */
    public void showDuration(int requestCode, String filePath) {
        long duration = FfmpegCommands.getDurationMillis(filePath);
        float floatPart = duration / 1000f;
        if (floatPart > 0) {
            BigDecimal bigDecimal = new BigDecimal(floatPart);
            endEdit.setText(bigDecimal.setScale(1, BigDecimal.ROUND_DOWN) + "");
            findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
            findViewById(R.id.handleBtn).setEnabled(true);
        }
    }

    public final void initViews() {
        setTitle(demoInfo.mHintId);

        filePathView = (TextView) findViewById(R.id.filePathTv);
        beginEdit = (EditText) findViewById(R.id.beginEt);
        endEdit = (EditText) findViewById(R.id.endEt);
        handleButton = findViewById(R.id.handleBtn);
        handleButton.setOnClickListener(this);
        findViewById(R.id.selectBtn).setOnClickListener(this::onSelectClick);
    }

    /**
     * Invalid or empty time text shows the parse error as a toast and starts nothing.
     */
    public void handleAction() {
        String filePath = getMediaPath();
        String beginTimeStr = beginEdit.getText().toString().trim();
        String endTimeStr = endEdit.getText().toString().trim();
        final float start;
        final float[] end;
        try {
            start = Float.parseFloat(beginTimeStr);
            end = new float[]{Float.parseFloat(endTimeStr)};
        } catch (NumberFormatException e) {
            ToastUtils.showShort(e.getMessage());
            return;
        }
        // The progress dialog opens when the stream is subscribed, and hideProgress closes it
        // whether the cut ends or fails.
        Observable.create((ObservableOnSubscribe<Bundle>) e -> cutMedia(filePath, end, start, e))
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .doOnSubscribe(this::showProgress)
                .doFinally(this::hideProgress)
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 101 and 102 match the ones selectFile passes for audio and video.
        if (requestCode == 102
                && resultCode == Activity.RESULT_OK) {
            mediaPath = SelectMediaActivity.obtainRs(data);
            afterSelectFile(requestCode);
        } else if (requestCode == 101
                && resultCode == Activity.RESULT_OK) {
            mediaPath = SelectMediaActivity.obtainRs(data);
            afterSelectFile(requestCode);
        }

        // Runs after every result, including a cancel, so closing the picker with no valid file
        // already chosen ends the activity.
        if (mediaPath == null || !new File(mediaPath).exists()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        handleAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_video);

        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
        // Finishing before initViews keeps the later calls that read demoInfo from running with
        // null.
        if (demoInfo == null) {
            finish();
            return;
        }
        initViews();
        // Opens the file picker right away through the select button's listener.
        findViewById(R.id.selectBtn).performClick();

        new AdLoader(this).showDefaultBanner((ViewGroup) findViewById(R.id.bannerLl));
    }

    /**
     * The audio-cut mode opens the audio picker with code 101; every other mode opens the video
     * picker with code 102.
     */
    public void selectFile() {
        if (demoInfo.mHintId == R.string.demo_id_cutaudio) {
            ToastUtils.showShort(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}));
            SelectMediaActivity.selectAudio(this, 101);
        } else {
            ToastUtils.showShort(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}));
            SelectMediaActivity.selectVideo(this, 102);
        }
    }
}
