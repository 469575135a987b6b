package com.cyrovia.md5.app.videoeditor;

import app.ffmpeg.cmd.CommandRunner;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util2.ProgressDialogHelper;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.os.Bundle;

import b.a.h_2;
import b.a.i_2;
import b.a.r.b_2;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;

/**
 * 旋转
 */
public class RotateActivity extends CutVideoActivity {
    public static final String EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String outputPath4 = null;

    @Override
    public void showDuration(int durationSeconds, String path) {
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        h_2.n(this::runRotate)
                .k(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .s(this::showProgress)
                .o(ProgressDialogHelper::dismissDialog)
                .a(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });

    }


    private void showProgress(b_2 disposable) throws Exception {
        ProgressDialogHelper.showDialogWithMessage(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void runRotate(i_2<Bundle> emitter) throws Exception {
        Bundle args = new Bundle();
        String input = getMediaPath();
        String type = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        EditorTaskRunner.runWithProgress(emitter, args, FfmpegCommands.getDurationMillis(input));
        outputPath4 = PathManager.newOutputPath();
        int option;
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
        switch (option) {
            case 0:
                code = CommandRunner.execute(FfmpegCommands.buildCopyCommand(input, outputPath4));
                break;
            case 1:
                code = CommandRunner.execute(FfmpegCommands.buildCutCommand(input, outputPath4));
                break;
            case 2:
                code = CommandRunner.execute(FfmpegCommands.buildAudioCommand(input, outputPath4));
                break;
            case 3:
                code = CommandRunner.execute(FfmpegCommands.buildMuteCommand(input, outputPath4));
                break;
            default:
                code = CommandRunner.execute(null);
        }
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath4);
        args.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        emitter.onNext(args);
        emitter.onComplete();
    }
}
