/*
 * Takes two numbers seeded from the selected video, its rotation and its bitrate, lets the user
 * edit them, and passes them to an FFmpeg command. afterSelectFile probes the file with FFprobe,
 * fills beginEdit and endEdit, relabels the inputs and appends a grey hint line under the root
 * layout. handleAction parses both fields and subscribes to an Observable running applyParams,
 * bound to the DESTROY event. applyParams writes a fresh output path into outputPath2 and emits a
 * Bundle with the input path, output path and return code. The options menu opens an intro dialog.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.ApkUpdater;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DisplayUtil;
import app.util.LoadingDialog;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.trello.rxlifecycle3.android.ActivityEvent;

public class AdjustParamActivity extends CutVideoActivity {
    /**
     * Media information from the latest selection; its bitrate seeds endEdit.
     */
    public MediaInformation clipInfo;
    /**
     * Stays null until the first run, and each run replaces it with a new output path.
     */
    public String outputPath2 = null;

    private void applyParams(float angle, int blurSigma, ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), mediaPath);
        // Progress reporting gets the clip duration before the blocking FFmpeg.execute call.
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(mediaPath));
        outputPath2 = PathManager.newOutputPath();

        // The first argument comes from beginEdit parsed as a float and the second from endEdit
        // parsed as an int.
        int result = FFmpeg.execute(FfmpegCommands.buildSplitArgs(mediaPath, outputPath2, angle, blurSigma));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath2);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    private void showError2(Disposable it) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void afterSelectFile(int resultCode) {
        filePathView.setVisibility(View.VISIBLE);
        // Refreshed on each selection, so the seeded values always match the current mediaPath.
        clipInfo = FFprobe.getMediaInformation(mediaPath);
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + mediaPath);
        beginEdit.setText(FfmpegCommands.getRotation(mediaPath) + "");
        endEdit.setText(clipInfo.getBitrate() + "");
        // Limits endEdit to digits, matching the Integer.valueOf parse in handleAction; beginEdit
        // stays free text because Float.parseFloat accepts decimals.
        endEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ((TextView) findViewById(R.id.beginTv)).setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        ((TextView) findViewById(R.id.endTv)).setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        ((TextView) findViewById(R.id.unit1Tv)).setText("");
        ((TextView) findViewById(R.id.unit2Tv)).setText("");
        findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);

        LinearLayout parent = (LinearLayout) findViewById(R.id.root);
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTextColor(android.graphics.Color.GRAY);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setPadding(0, DisplayUtil.dpToPx(APP.context, 8), 0, 0);
        textView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        parent.addView(textView, -1, -2);
    }

    @Override
    public void handleAction() {
        try {
            String rotationStr = beginEdit.getText().toString().trim();
            String blurStr = endEdit.getText().toString().trim();
            // Empty or non-numeric text throws NumberFormatException here, which the catch below
            // absorbs, so no task starts and no dialog appears.
            float rotation = Float.parseFloat(rotationStr);
            int blurSigma = Integer.valueOf(blurStr);

            // Skips starting the job when the activity is already destroyed, since the dialog and
            // lifecycle binding need a live activity.
            if (isDestroyed()) {
                return;
            }

            // Disposal on DESTROY stops the result from reaching a destroyed activity.
            Observable.<Bundle>create(emitter -> {
                applyParams(rotation, blurSigma, emitter);
            }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).doOnSubscribe(it -> {
                showError2(it);
            }).doFinally(() -> LoadingDialog.dismissDialog()).subscribe(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    // The emitted Bundle, holding the paths and return code, is handed on
                    // unchanged.
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only action_intro is handled below; the menu resource is shared with the replace-audio
        // screen.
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
            // ApkUpdater adds the cancel button to the builder, so it must run before show.
            new ApkUpdater().addCancelButton(builder, this);
            builder.show();
        }

        // Returns the superclass result so other items, such as home navigation, keep working.
        return super.onOptionsItemSelected(item);
    }
}
