/*
 * Records the screen through the ScreenRecorder singleton and reports the file when the user comes
 * back. The start button asks the recorder for capture permission, and an OK result on request 11
 * sets up the projection, starts recording with the audio choice and starts the capture 200 ms
 * later. It then may close itself and EnterRecordActivity, and it launches an Intent built from a
 * decoded action and category. When the activity is restarted after a recording, it stops the
 * recorder and shows either a result dialog or an error dialog.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.screen.ScreenRecorder;
import app.main.file.FileOpener;
import app.base.common.activity.ActivityStack;
import app.prompt.BasePresenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

import java.io.File;

public class RecordScreenActivity extends BaseMvpActivity {

    /**
     * Taken in initData from ScreenRecorder.getInstance(), so this field and the direct
     * getInstance() call in onRestart refer to the same recorder.
     */
    public ScreenRecorder recorder;
    public Handler handler;
    public CheckBox audioCheckBox;
    public CheckBox selfCheckBox;

    @Override
    public int getLayoutId() {
        return R.layout.activity_record_screen;
    }

    /**
     * 用于传递data
     */
    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initData() {
        recorder = ScreenRecorder.getInstance();
        handler = new Handler();
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        audioCheckBox = (CheckBox) findViewById(R.id.audioCb);
        selfCheckBox = (CheckBox) findViewById(R.id.selfCb);
    }

    @Override
    public void initListener() {
        findViewById(R.id.startBtn).setOnClickListener(view -> {
            onStartClick(view);
        });
    }

    private void onStartClick(View view) {
        recorder.requestPermission(RecordScreenActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the one handled after requestPermission; any other code, or a cancelled
        // grant, leaves the recorder unstarted.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            recorder.initProjection(resultCode, data);
            // The audio choice is read at this moment, so toggling the box later has no effect on
            // this recording.
            recorder.startRecording(RecordScreenActivity.this, audioCheckBox.isChecked(), new Handler());
            // The start is posted on the field handler, so it runs after this method has finished,
            // which includes launching the next activity below.
            handler.postDelayed(() -> startCapture(), 200);
            // When checked, this activity and EnterRecordActivity close at once, but the Intent
            // below is still started.
            if(selfCheckBox.isChecked()){
                ActivityStack.getInstance().finishActivity(EnterRecordActivity.class);
                finish();
            }
            Intent intent = new Intent();
                    intent.setAction(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    intent.addCategory(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    startActivity(intent);
        }
    }

    private void startCapture() {
        recorder.getRecorder().start();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A null inner recorder means request 11 never succeeded, so no dialog is shown on a plain
        // return to the screen.
        if (recorder.getRecorder() == null) { // no recording was started
            return;
        }
        // When the self box is unchecked the recording is stopped here, and showResultDialog then
        // calls stopRecording again and uses the File that second call returns.
        if(!selfCheckBox.isChecked()) ScreenRecorder.getInstance().stopRecording();
        showResultDialog();
    }

    public final void showResultDialog() {
        File file = recorder.stopRecording();
        // A missing file, or one shorter than 100 bytes, counts as a failed recording.
        if (file == null || !file.exists() || file.length() < 100) {
            showErrorDialog();
            return;
        }
        // Scanning the file adds it to the media store so other apps can find it.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.toString() }, null, null);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + file.getAbsolutePath() + StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the recording through FileOpener with its name and absolute path,
                        // then closes this screen.
                        FileOpener.open(RecordScreenActivity.this, file.getName(), file.getAbsolutePath());
                        finish();
                    }
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDialogFinish(dialog, which))
                .show();
    }

    private void onDialogFinish(DialogInterface dialog, int which) {
        finish();
    }

    public final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDialogCancel(dialog, which))
                .show();
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        // The error path reports RESULT_CANCELED to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
