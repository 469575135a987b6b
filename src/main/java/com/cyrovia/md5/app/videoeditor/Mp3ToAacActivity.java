/*
 * Reuses the inherited CutVideoActivity screen flow for an audio file: the audio picker replaces
 * the file selection, and the handle action runs one FFmpeg command from the chosen file to a new
 * file from StorageFiles.createMoviesFile. The result bundle carries source path, output path and
 * FFmpeg return code to EditorTaskRunner, while a loading dialog covers the run.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.StorageFiles;
import app.core.StringDecoder;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.File;

public class Mp3ToAacActivity extends CutVideoActivity {
    public static final String AUDIO_EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void selectFile() {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Request 401 ties the picker to onActivityResult below; the decoded third argument is
        // passed to the picker.
        SelectMediaActivity.selectAudio(this, 401, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 401 && resultCode == RESULT_OK) {
            mediaPath = SelectMediaActivity.obtainRs(data);
            afterSelectFile(requestCode);
        }

        // Checked after every result, so cancelling the picker, or a picked path that no longer
        // exists, closes the screen.
        if (mediaPath == null || !new File(mediaPath).exists()) {
            finish();
        }
    }

    @Override
    public void showDuration(int durationSec, String formattedDuration) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        Bundle data = new Bundle();
        // doOnSubscribe shows the loading dialog and doFinally dismisses it on completion, error
        // or disposal; the bundle is filled inside convertAudio and emitted once.
        Observable.<Bundle>create((emitter) -> Mp3ToAacActivity.this.convertAudio(data, emitter)).compose(RxLifecycleUtils.bindAutoTransformer(this)).doFinally(() -> LoadingDialog.dismissDialog()).doOnSubscribe((disposable) -> showError(disposable)).subscribe((result) -> {
                    EditorTaskRunner.handleEditorResult(result);
                }, throwable -> ToastUtils.showShort(throwable.getMessage())
        );
    }

    private void showError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this);
    }

    private void convertAudio(Bundle data, ObservableEmitter emitter) throws Exception {
        String srcFile = getMediaPath();
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), srcFile);
        // Gets the shared bundle, the emitter and the source duration in milliseconds before
        // FFmpeg starts.
        EditorTaskRunner.runWithProgress(emitter, data, FfmpegCommands.getDurationMillis(srcFile));

        String dstFile = StorageFiles.createMoviesFile(StringDecoder.decode(new byte[]{}, new byte[]{})).getAbsolutePath();
        int rc = FFmpeg.execute(FfmpegCommands.buildResizeCommand(srcFile, dstFile));
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), dstFile);
        data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), rc);

        // The bundle is emitted whatever the return code, so a nonzero code reaches
        // handleEditorResult as a result, not as an error.
        emitter.onNext(data);
        emitter.onComplete();
    }
}
