/*
 * Converts a selected audio file with FFmpeg, reusing the file-selection and button UI inherited
 * from CutVideoActivity. handleAction builds an Observable whose body, convertToMp3, records the
 * input path, starts progress reporting, runs the conversion and then emits one Bundle with the
 * output path and FFmpeg's return code. A loading dialog is shown on subscription and dismissed in
 * doFinally. The emitted Bundle goes to EditorTaskRunner.handleEditorResult, and any error becomes
 * a short toast with its message.
 */
package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import com.arthenica.mobileffmpeg.FFmpeg;

import android.os.Bundle;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import app.rx.lifecycle.RxLifecycleUtils;

public class AacToMp3Activity extends CutVideoActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void handleError(Disposable it) throws Exception {
        // Runs from doOnSubscribe, so the dialog is up before the conversion body starts.
        LoadingDialog.showDialog(this);
    }

    private void convertToMp3(Bundle bundle, ObservableEmitter<Bundle> emitter) throws Exception {
        String aacPath = getMediaPath();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), aacPath);
        // Progress reporting is set up with the clip length in milliseconds before FFmpeg.execute,
        // which blocks until the command ends.
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(aacPath));
        String mp3Path = PathManager.newSubtitlePath();
        // FFmpeg.execute returns the process return code, 0 on success, and it is kept in the
        // Bundle for the result handler.
        int result = FFmpeg.execute(FfmpegCommands.buildConvertCommand(aacPath, mp3Path));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), mp3Path);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        // Exactly one Bundle is emitted per run, followed by completion.
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    @Override
    public void showDuration(int duration, String name) {
        // Only once a duration is known are the path label shown and the action button enabled.
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        Bundle bundle = new Bundle();
        Observable.<Bundle>create(emitter -> {
            convertToMp3(bundle, emitter);
        }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .doFinally(() -> LoadingDialog.dismissDialog()).doOnSubscribe(it -> {handleError(it);}).subscribe(result -> EditorTaskRunner.handleEditorResult(result), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    @Override
    public void selectFile() {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Request code 101 identifies this selection when its result comes back.
        SelectMediaActivity.selectAudio(this, 101, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
}
