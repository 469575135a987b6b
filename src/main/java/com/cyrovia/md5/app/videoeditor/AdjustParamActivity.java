package com.cyrovia.md5.app.videoeditor;

import app.media.ffmpeg.MediaInfo;
import app.media.ffmpeg.MediaInfoReader;
import app.media.ffmpeg.CommandRunner;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.ApkUpdater;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.DensityUtils;
import app.util2.ProgressDialogHelper;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import b.a.h_2;
import b.a.i_2;
import b.a.r.b_2;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.trello.rxlifecycle3.android.ActivityEvent;

public class AdjustParamActivity extends CutVideoActivity {
    public MediaInfo clipInfo;
    public String outputPath2 = null;

    private void applyParams(float angle, int blurSigma, i_2<Bundle> emitter) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), mediaPath);
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(mediaPath));
        outputPath2 = PathManager.newOutputPath();

        int result = CommandRunner.execute(FfmpegCommands.buildSplitArgs(mediaPath, outputPath2, angle, blurSigma));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath2);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    private void showError2(b_2 it) throws Exception {
        ProgressDialogHelper.showDialogWithMessage(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void showSelectedFile(int resultCode) {
        filePathView.setVisibility(View.VISIBLE);
        clipInfo = MediaInfoReader.read(mediaPath);
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + mediaPath);
        beginEdit.setText(FfmpegCommands.getRotation(mediaPath) + "");
        endEdit.setText(clipInfo.getBitrate() + "");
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
        textView.setPadding(0, DensityUtils.dpToPx(APP.context, 8), 0, 0);
        textView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        parent.addView(textView, -1, -2);
    }

    @Override
    public void handleAction() {
        try {
            String rotationStr = beginEdit.getText().toString().trim();
            String blurStr = endEdit.getText().toString().trim();
            float rotation = Float.parseFloat(rotationStr);
            int blurSigma = Integer.valueOf(blurStr);

            if (isDestroyed()) {
                return;
            }

            h_2.<Bundle>n(emitter -> {
                applyParams(rotation, blurSigma, emitter);
            }).k(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).s(it -> {
                showError2(it);
            }).o(() -> ProgressDialogHelper.dismissDialog()).a(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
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
}
