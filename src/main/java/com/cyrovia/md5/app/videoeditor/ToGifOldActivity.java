/*
 * Converts a picked video with FFmpeg and passes the outcome to EditorTaskRunner. initData opens
 * the video picker at once; onActivityResult stores the path and reveals the controls, or finishes
 * if no video came back. The handle button runs createGif in an Observable bound to the DESTROY
 * event, showing a loading dialog on subscribe and removing it when the stream ends. The Bundle
 * filled in createGif carries the source path, return code and output path to handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

public class ToGifOldActivity extends BaseActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public int frameCount = 3;
    public float speed;
    public EditText frameEditText;
    public String filePath;
    public TextView filePathView;
    public View handleButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_to_gif_old;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initData() {
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        SelectMediaActivity.selectVideo(this, 102);
    }

    @Override
    public void initView() {
        frameEditText = findViewById(R.id.frameEt);
        filePathView = findViewById(R.id.filePathTv);
        handleButton = findViewById(R.id.handleBtn);
    }


    /**
     * Emits the Bundle once and completes; an exception thrown here reaches the subscriber's error
     * handler, which toasts its message.
     */
    private void createGif(Bundle savedInstanceState, ObservableEmitter<Bundle> emitter) throws Exception {
        final String dataPath = filePath;
        final String targetPth = PathManager.newVideoPath();

        savedInstanceState.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), dataPath);

        // 视频片段的总时长
        long totalDur = FfmpegCommands.getDurationMillis(dataPath);

        // runWithProgress receives the emitter, the Bundle and the duration in milliseconds before
        // the conversion starts.
        EditorTaskRunner.runWithProgress(emitter, savedInstanceState, totalDur);

        // The command spans the whole clip, from 0 to the duration cast to int, and writes to a
        // fresh path from PathManager.
        String[] gifCommand = FfmpegCommands.buildFormatCommand(dataPath, 0, (int) totalDur, targetPth);
        // FFmpeg.execute blocks until the run ends and returns its exit code, which is stored in
        // the Bundle rather than checked here.
        int rs = FFmpeg.execute(gifCommand);
        savedInstanceState.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), rs);
        savedInstanceState.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), targetPth);
        emitter.onNext(savedInstanceState);
        emitter.onComplete();
    }

    @Override
    public void initListener() {
        handleButton.setOnClickListener(v -> onHandleClick(v));
    }

    private void onHandleClick(View v) {
        handleAction();
    }

    public void handleAction() {
        String str = frameEditText.getText().toString();
        // The frame count changes only for non-empty, digits-only input; otherwise the previous
        // value, initially 3, is kept.
        if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
            frameCount = Integer.valueOf(str);
        }
        final Bundle bundle = new Bundle();
        // doFinally dismisses the dialog after success, error or disposal at destroy.
        Observable.<Bundle>create(e -> createGif(bundle, e)).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doFinally(() -> LoadingDialog.dismissDialog()).doOnSubscribe(e -> showProgress(e)).subscribe(bundle1 -> EditorTaskRunner.handleEditorResult(bundle1), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    private void showProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the request code from initData; any other outcome, including a cancelled pick,
        // closes the screen.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            filePath = SelectMediaActivity.obtainRs(data);
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + filePath);
            speed = 1.0f;
            findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
            findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
            findViewById(R.id.handleBtn).setEnabled(true);
        } else {
            finish();
        }
    }
}
