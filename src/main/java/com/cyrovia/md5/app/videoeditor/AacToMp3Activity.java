package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.ProgressDialogHelper;
import app.util2.ToastUtils;
import app.media.ffmpeg.CommandRunner;

import android.os.Bundle;
import android.view.View;

import b.a.h_2;
import b.a.i_2;
import b.a.r.b_2;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import app.rx.lifecycle.RxLifecycleUtils;

public class AacToMp3Activity extends CutVideoActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void handleError(b_2 it) throws Exception {
        ProgressDialogHelper.showDialog(this);
    }

    private void convertToMp3(Bundle bundle, i_2<Bundle> emitter) throws Exception {
        String aacPath = getMediaPath();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), aacPath);
        EditorTaskRunner.runWithProgress(emitter, bundle, FfmpegCommands.getDurationMillis(aacPath));
        String mp3Path = PathManager.newSubtitlePath();
        int result = CommandRunner.execute(FfmpegCommands.buildConvertCommand(aacPath, mp3Path));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), mp3Path);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        emitter.onNext(bundle);
        emitter.onComplete();
    }

    @Override
    public void showDuration(int duration, String name) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        Bundle bundle = new Bundle();
        h_2.<Bundle>n(emitter -> {
            convertToMp3(bundle, emitter);
        }).k(RxLifecycleUtils.bindAutoTransformer(this))
                .o(() -> ProgressDialogHelper.dismissDialog()).s(it -> {handleError(it);}).S(result -> EditorTaskRunner.handleEditorResult(result));
    }

    @Override
    public void selectFile() {
        ToastUtils.showMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
        SelectMediaActivity.selectAudio(this, 101, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
}
