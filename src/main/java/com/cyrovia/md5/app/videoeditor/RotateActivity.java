/*
 * Runs one of four FFmpeg commands, chosen by a string extra on the launching intent, over the
 * media picked in CutVideoActivity, then passes input, output path and return code to
 * EditorTaskRunner.handleEditorResult. handleAction subscribes to runRotate, with a loading dialog
 * from subscribe until the stream ends and the stream bound to the activity's destroy event.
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
 * 旋转
 */
public class RotateActivity extends CutVideoActivity {
    public static final String EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Path of the latest output, null until the first run and overwritten on each run.
     */
    public String outputPath4 = null;

    @Override
    public void showDuration(int durationSeconds, String path) {
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        Observable.create(this::runRotate)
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

    private void runRotate(ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle args = new Bundle();
        String input = getMediaPath();
        // Without this extra, type is null and type.hashCode() below throws, sending a
        // NullPointerException to the observer's error path.
        String type = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Progress reporting starts with the media duration before the output path is created or
        // FFmpeg runs.
        EditorTaskRunner.runWithProgress(emitter, args, FfmpegCommands.getDurationMillis(input));
        outputPath4 = PathManager.newOutputPath();
        int option;
        // Two-step string match: the hash picks a case, then equals confirms the text; a hash
        // match with different text, or no match at all, leaves option at -1.
        switch (type.hashCode()) {
            case -743307346:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    option = 2;
                    break;
                }
                option = -1;
                break;
            case -743307332:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    option = 3;
                    break;
                }
                option = -1;
                break;
            case -427636334:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    option = 0;
                    break;
                }
                option = -1;
                break;
            case -427636320:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    option = 1;
                    break;
                }
                option = -1;
                break;
            default:
                option = -1;
                break;
        }
        int code;
        // Options 0 to 3 pick the copy, cut, audio and mute command builders, each writing to
        // outputPath4.
        switch (option) {
            case 0:
                code = FFmpeg.execute(FfmpegCommands.buildCopyCommand(input, outputPath4));
                break;
            case 1:
                code = FFmpeg.execute(FfmpegCommands.buildCutCommand(input, outputPath4));
                break;
            case 2:
                code = FFmpeg.execute(FfmpegCommands.buildAudioCommand(input, outputPath4));
                break;
            case 3:
                code = FFmpeg.execute(FfmpegCommands.buildMuteCommand(input, outputPath4));
                break;
            default:
                // For -1, FFmpeg.execute gets a null array, and whatever it returns or throws
                // becomes this run's result.
                code = FFmpeg.execute((String[]) null);
        }
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath4);
        // The code is stored whatever its value, so handleEditorResult also receives failed runs.
        args.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        emitter.onNext(args);
        emitter.onComplete();
    }
}
