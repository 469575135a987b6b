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
        h_2.n(this::runReverse)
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

    private void runReverse(i_2<Bundle> emitter) throws Exception {
        String input = getMediaPath();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(input));
        outputPath = PathManager.newOutputPath();
        int ret = CommandRunner.execute(FfmpegCommands.buildStripCommand(input, outputPath));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), input);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), ret);
        emitter.onNext(bundle);
        emitter.onComplete();
    }
}
