/*
 * Reuses CutVideoActivity's views, file picker and result handling, but replaces handleAction so
 * that one FFmpeg command runs on the whole selected file and the begin and end fields are
 * ignored. showDuration is overridden so that no duration is read and only the handle button is
 * enabled. The result bundle goes to EditorTaskRunner in the same way as in the parent class.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util.LoadingDialog;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;

/**
 * Runs a noise reduction command on the selected media.
 */
public class DenoiseActivity extends CutVideoActivity {
    public static final String denoiseTag = StringDecoder.decode(
            new byte[]{},
            new byte[]{});

    /**
     * The input path is stored before runWithProgress is called, then stored again together with
     * the output path and FFmpeg's return code; one bundle is emitted and the stream completes.
     */
    private void denoiseMedia(ObservableEmitter<Bundle> e) throws Exception {
        String filePath = getMediaPath();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(
                new byte[]{},
                new byte[]{}), filePath);
        long totalTime = FfmpegCommands.getDurationMillis(filePath);
        EditorTaskRunner.runWithProgress(e, bundle, totalTime);

        outputPath = PathManager.newOutputPath();
        int execute = FFmpeg.execute(FfmpegCommands.buildNamedCommand(filePath, outputPath));

        bundle.putString(StringDecoder.decode(new byte[]{},
                new byte[]{}), filePath);
        bundle.putString(StringDecoder.decode(new byte[]{},
                new byte[]{}), outputPath);
        bundle.putInt(StringDecoder.decode(new byte[]{},
                new byte[]{}), execute);

        e.onNext(bundle);
        e.onComplete();
    }

    private void showDenoiseProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
    }

    @Override
    public void showDuration(int requestCode, String mediaPath) {
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        Observable.create((ObservableOnSubscribe<Bundle>) this::denoiseMedia)
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(this::showDenoiseProgress)
                .doFinally(LoadingDialog::dismissDialog)
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });
    }
}
