/*
 * Compresses the selected video by a percentage the user picks on a seek bar. initSeekBar, called
 * from showDuration, shows a size estimate for 20%, sets the bar to 20 of 100, and attaches a
 * listener. The listener clamps user positions to 1 through 99, refreshes the estimate through
 * notifyProgress and puts the percentage on the button. updateSizeLabel creates its label the
 * first time it is needed and shows the file's size next to that percentage of it. handleAction
 * reads the bar and subscribes to an Observable, bound to the DESTROY event, running
 * compressVideo. compressVideo turns the percentage into a 0–1 scale, runs FFmpeg and emits a
 * Bundle with the paths and return code.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.dialog.ApkUpdater;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DisplayUtil;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.io.File;

public class CompressActivity extends CutVideoActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    public SeekBar compressSeekBar;
    /**
     * Created on the first updateSizeLabel call and reused afterwards, so one label shows the
     * latest estimate.
     */
    public TextView sizeLabel;

    private void showError(Disposable it) throws Exception {
        LoadingDialog.showDialog(this);
    }

    /**
     * Static entry point the anonymous seek-bar listener uses to reach updateSizeLabel on its
     * enclosing activity.
     */
    public static void notifyProgress(CompressActivity activity, int progress) {
        activity.updateSizeLabel(progress);
    }

    private void compressVideo(Bundle bundle, int compressionLevel, ObservableEmitter<Bundle> emitter) throws Exception {
        String videoPath = getMediaPath();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        // Progress reporting gets the clip duration before the blocking FFmpeg.execute call.
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(videoPath));

        String outputPath = PathManager.newOutputPath();
        // Percentage becomes a fraction, for example level 20 gives 0.2f and 99 gives 0.99f.
        float scale = compressionLevel / 100f;
        String[] command = FfmpegCommands.buildSliceCommand(videoPath, outputPath, scale);

        int result = FFmpeg.execute(command);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);

        // Exactly one Bundle is emitted per run, followed by completion.
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    @Override
    public void showDuration(int duration, String name) {
        initSeekBar();
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
    }

    @Override
    public void handleAction() {
        // Read on the calling thread before subscription, so later bar movement does not change a
        // running job.
        int compressionLevel = compressSeekBar.getProgress();
        // Created here so the success lambda below can pass this same instance, which
        // compressVideo fills and emits.
        Bundle bundle = new Bundle();

        Observable.<Bundle>create(emitter -> {
            compressVideo(bundle, compressionLevel, emitter);
        }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .doOnSubscribe(it -> {
                    showError(it);
                })
                .subscribe(result -> EditorTaskRunner.handleEditorResult(bundle), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_replace_audio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_intro) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
            new ApkUpdater().addCancelButton(builder, this);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Shows a short message each time the activity comes back into view after being stopped.
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void updateSizeLabel(int progress) {
        String videoPath = getMediaPath();

        if (sizeLabel == null) {
            // Root layout receives the label at full width and wrapped height, the -1 and -2
            // below.
            LinearLayout parent = findViewById(R.id.root);
            sizeLabel = new TextView(this);
            sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            sizeLabel.setTextColor(android.graphics.Color.GRAY);
            sizeLabel.setGravity(android.view.Gravity.CENTER);
            sizeLabel.setPadding(0, DisplayUtil.dpToPx(APP.context, 8), 0, 0);
            parent.addView(sizeLabel, -1, -2);
        }

        // File.length returns 0 for a missing file, so both sizes then format as zero.
        File videoFile = new File(videoPath);
        String originalSize = FileUtils.formatFileSize(videoFile.length());

        // Estimate is the file length times the percentage, for example a 50,000,000-byte file at
        // 20 gives 10,000,000 bytes; float math keeps only about seven significant digits, which
        // is enough for a display figure.
        String compressedSize = FileUtils.formatFileSize((long) (videoFile.length() * 1.0f * progress / 100f));

        sizeLabel.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + originalSize +
                StringDecoder.decode(new byte[]{}, new byte[]{}) + compressedSize);
    }

    public final void initSeekBar() {
        // Called before the bar is looked up because the estimate only needs the media path and a
        // percentage, here the starting 20.
        updateSizeLabel(20);

        compressSeekBar = (SeekBar) findViewById(R.id.seekBar);
        compressSeekBar.setVisibility(View.VISIBLE);
        // Setting 20 before setMax(100) is in range because a SeekBar's default maximum is already
        // 100.
        compressSeekBar.setProgress(20);
        compressSeekBar.setMax(100);

        Button compressBtn = (Button) findViewById(R.id.handleBtn);
        compressBtn.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        compressBtn.setEnabled(true);

        compressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int adjustedProgress = progress;
                    // Keeps the scale given to the command between 0.01 and 0.99. A drag to 0
                    // becomes 1 and a drag to 100 becomes 99.
                    if (progress < 1) {
                        adjustedProgress = 1;
                    } else if (progress >= 100) {
                        adjustedProgress = 99;
                    }
                    // Setting the progress inside the listener fires it again with fromUser false,
                    // which skips this block, so clamping does not recurse.
                    seekBar.setProgress(adjustedProgress);
                    CompressActivity.notifyProgress(CompressActivity.this, adjustedProgress);

                    compressBtn.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + adjustedProgress +
                            StringDecoder.decode(new byte[]{}, new byte[]{}));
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
