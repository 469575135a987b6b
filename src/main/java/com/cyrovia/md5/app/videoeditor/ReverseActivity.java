/*
 * Runs one FFmpeg command over the media chosen in CutVideoActivity and passes the resulting
 * Bundle to EditorTaskRunner.handleEditorResult. showDuration only enables the action button.
 * handleAction subscribes to runReverse, which starts progress through
 * EditorTaskRunner.runWithProgress, writes a fresh path into the inherited outputPath field, and
 * emits input, output and the FFmpeg return code. A loading dialog spans the work, and the stream
 * is bound to the activity's destroy event.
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
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;

/**
 * 倒放
 */

public class ReverseActivity extends CutVideoActivity {
    public static final String EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void showDuration(int durationSeconds, String path) {
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        // runReverse runs on subscription; only onSuccess of the BasePresenter observer is
        // overridden, so errors go to its own handling.
        Observable.create(this::runReverse)
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(this::showProgress)
                .doFinally(LoadingDialog::dismissDialog)
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });
    }

    private void showProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void runReverse(ObservableEmitter<Bundle> emitter) throws Exception {
        String input = getMediaPath();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        // Progress reporting starts with the media duration in milliseconds before FFmpeg runs.
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(input));
        // The inherited field is overwritten on every run, so it holds the most recent output
        // only.
        outputPath = PathManager.newOutputPath();
        int ret = FFmpeg.execute(FfmpegCommands.buildStripCommand(input, outputPath));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        // The return code is passed on unchecked, so handleEditorResult receives failed runs as
        // well.
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), ret);
        emitter.onNext(bundle);
        emitter.onComplete();
    }
}
