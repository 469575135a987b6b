/*
 * Runs an FFmpeg slice command on the media chosen in CutVideoActivity, using a factor taken from
 * a seek bar, and shows the source file size next to an estimated result size. Once the parent
 * calls showDuration, setupSeekBar shows the bar at 20 and enables the action button; each user
 * drag clamps the value to 10–100 and refreshes the estimate and the button label. handleAction
 * reads the bar, and runRestore calls EditorTaskRunner.runWithProgress with the media duration,
 * runs FFmpeg with progress/10 as the factor, and emits a Bundle of input, output and return code
 * to EditorTaskRunner.handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.dialog.ApkUpdater;
import app.util.ToastUtils;
import app.util.DisplayUtil;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.rx.lifecycle.RxLifecycleUtils;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class RestoreActivity extends CutVideoActivity {
    public static final String EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public SeekBar seekBar;
    /**
     * Created on the first showEstimatedSize call, appended to the root layout, and reused on
     * later calls.
     */
    public TextView fileInfoView;

    @Override
    public void showDuration(int duration, String path) {
        // The bar and size label are set up only after the parent reports the chosen media.
        setupSeekBar();
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
    }

    public final void setupSeekBar() {
        // Matches the starting progress of 20, so the first estimate is twice the file size, for
        // example 5,000,000 bytes giving 10,000,000.
        showEstimatedSize(20);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setVisibility(View.VISIBLE);
        // SeekBar's default maximum is already 100, so setting 20 before setMax does not get
        // clamped.
        seekBar.setProgress(20);
        seekBar.setMax(100);
        final Button button = findViewById(R.id.handleBtn);
        button.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        button.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar s, int i, boolean fromUser) {
                // Changes made in code, including the setProgress call below, return here, which
                // keeps the listener from re-entering itself.
                if (!fromUser) return;
                // The lowest factor is held at 1.0 (10/10); the upper branch caps the value at the
                // bar's maximum.
                if (i < 10) {
                    i = 10;
                } else if (i >= 100) {
                    i = 100;
                }
                s.setProgress(i);
                updateSizeText(RestoreActivity.this, i);
                // The label uses integer division, so progress 25 shows 2 while the command later
                // gets 2.5.
                button.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + i / 10 + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Static bridge that the anonymous listener uses to reach the instance method.
     */
    public static void updateSizeText(RestoreActivity activity, int i) {
        activity.showEstimatedSize(i);
    }

    @Override
    public void handleAction() {
        // Progress is read before the stream starts and captured by the lambda, so later drags do
        // not change a running job.
        int i = seekBar.getProgress();
        Bundle args = new Bundle();
        Observable.<Bundle>create(emitter -> {
            runRestore(args, i, emitter);
        }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doFinally(LoadingDialog::dismissDialog)
                .doOnSubscribe(this::showError)
                .subscribe(arg -> {
                    // A successful run hands the filled Bundle to EditorTaskRunner; any error
                    // becomes a short toast with its message.
                    EditorTaskRunner.handleEditorResult(arg);
                }, throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    private void runRestore(Bundle args, int i, ObservableEmitter<Bundle> emitter) throws Exception {
        String input = getMediaPath();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        // Called with the emitter, the shared Bundle and the duration in milliseconds, before the
        // FFmpeg run begins.
        EditorTaskRunner.runWithProgress(emitter, args, FfmpegCommands.getDurationMillis(input));
        String output = PathManager.newOutputPath();
        // The factor is progress/10 as a float: 35 gives 3.5, and user drags keep it between 1.0
        // and 10.0.
        int ret = FFmpeg.execute(FfmpegCommands.buildSliceCommand(input, output, i / 10.0f));
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), output);
        args.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), ret);
        emitter.onNext(args);
        emitter.onComplete();
    }

    /**
     * Shows the loading dialog when the stream is subscribed; doFinally dismisses it when the
     * stream ends or fails.
     */
    private void showError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_replace_audio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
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

    public final void showEstimatedSize(int i) {
        String input = getMediaPath();
        if (fileInfoView == null) {
            LinearLayout root = findViewById(R.id.root);
            fileInfoView = new TextView(this);
            fileInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            fileInfoView.setTextColor(Color.GRAY);
            fileInfoView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            fileInfoView.setPadding(0, DisplayUtil.dpToPx(APP.context, 8.0f), 0, 0);
            root.addView(fileInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        File file = new File(input);
        String source = FileUtils.formatFileSize(file.length());
        // Estimate is file length × progress / 10, truncated to long; 3,000,000 bytes at 35 gives
        // 10,500,000. File.length returns 0 for a missing file, so both sizes then show zero.
        String size = FileUtils.formatFileSize((long) (file.length() * 1.0f * i / 10));
        fileInfoView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + source + StringDecoder.decode(new byte[]{}, new byte[]{}) + size);
    }
}
