package com.cyrovia.md5.app.videoeditor;

import app.ffmpeg.core.CommandRunner;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util2.ProgressDialogHelper;

import android.os.Bundle;
import android.view.View;

import b.a.h_2;
import b.a.i_2;
import b.a.r.b_2;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;
import app.rx.lifecycle.RxLifecycleUtils;

public class Mp4ToTsActivity extends CutVideoActivity {

    public final static String bundleKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void showProgressDialog(b_2 d) throws Exception {
        ProgressDialogHelper.show(Mp4ToTsActivity.this);
    }

    private void convertToTs(i_2<Bundle> e) throws Exception {
        Bundle bundle = new Bundle();
        String inputPath = getMediaPath();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), inputPath);
        EditorTaskRunner.runWithProgress(e, bundle, FfmpegCommands.getDuration(inputPath));//更新进度
        String outPath = PathManager.newOutputPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int error = CommandRunner.execute(FfmpegCommands.buildTsCommand(inputPath, outPath));
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), error);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outPath);
        e.onNext(bundle);
        e.onComplete();

    }

    @Override
    public void showDuration(int duration, String info) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);

    }

    @Override
    public void handleAction() {

        h_2.n(e -> convertToTs(e)).k(RxLifecycleUtils.bindUntilEvent(this, ActivityEvent.DESTROY)).o(() -> ProgressDialogHelper.dismiss()).s(disposable -> showProgressDialog(disposable)).S(result -> EditorTaskRunner.handleEditorResult(result));
    }
}
