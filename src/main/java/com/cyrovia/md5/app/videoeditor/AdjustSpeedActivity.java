/*
 * Changes the playback speed of the selected video, with the seek bar's progress in tenths of the
 * speed. initSeekBar, called from showDuration, starts the bar at 10 (1.0x), raises user positions
 * below 5 to 5 and writes the chosen speed into the button text. handleAction refuses to run at
 * 1.0x. Otherwise it subscribes to an Observable running changeSpeed, bound to the DESTROY event,
 * which emits a Bundle with the input path, return code and output path.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.trello.rxlifecycle3.android.ActivityEvent;

public class AdjustSpeedActivity extends CutVideoActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    public SeekBar speedSeekBar;
    /**
     * Replaced on each run with a fresh output path.
     */
    public String outputPath3 = null;

    private void changeSpeed(String videoPath, int speedProgress, ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(videoPath));
        outputPath3 = PathManager.newOutputPath();

        // Progress maps to speed by dividing by ten, for example 15 gives 1.5f and 5 gives 0.5f.
        float speed = speedProgress / 10f;
        int result = FFmpeg.execute(FfmpegCommands.buildRatioCommand(videoPath, outputPath3, speed));
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath3);

        emitter.onNext(bundle);
        emitter.onComplete();
    }

    private void showError3(Disposable it) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void showDuration(int duration, String name) {
        initSeekBar();
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
    }

    @Override
    public void handleAction() {
        int speedProgress = speedSeekBar.getProgress();
        // Progress 10 is speed 1.0, so the job would leave the speed unchanged; the user is told
        // instead.
        if (speedProgress == 10) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // The path and progress are read on the calling thread before the Observable captures
        // them.
        String videoPath = getMediaPath();
        Observable.<Bundle>create(emitter -> {
            changeSpeed(videoPath, speedProgress, emitter);
        }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).doOnSubscribe(it -> {
            showError3(it);
        }).doFinally(() -> LoadingDialog.dismissDialog()).subscribe(result -> EditorTaskRunner.handleEditorResult(result), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    public final void initSeekBar() {
        speedSeekBar = (SeekBar) findViewById(R.id.seekBar);
        speedSeekBar.setVisibility(View.VISIBLE);
        // Starts at 10, which is normal speed, so handleAction refuses until the user moves the
        // bar.
        speedSeekBar.setProgress(10);

        Button button = (Button) findViewById(R.id.handleBtn);
        button.setEnabled(true);

        // Captured once, so each update replaces the appended speed instead of stacking it onto
        // earlier text.
        String originalText = button.getText().toString();
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Sets 5 (0.5x) as the lowest speed. The setProgress call fires this listener
                    // again with fromUser false, so that call skips the block and does not loop.
                    if (progress < 5) {
                        seekBar.setProgress(5);
                        progress = 5;
                    }
                    // For example, progress 7 shows 0.7 on the button.
                    float speed = progress / 10.0F;
                    button.setText(originalText + StringDecoder.decode(new byte[]{}, new byte[]{}) + speed + StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
