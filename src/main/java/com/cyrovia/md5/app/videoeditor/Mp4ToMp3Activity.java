package com.cyrovia.md5.app.videoeditor;

import app.common.core.StringCipher;
import app.common.core.helper.Analytics;
import app.common.core.helper.LoadingDialog;
import app.common.core.media.editor.task.OutputPaths;
import app.common.core.media.editor.task.VideoCommands;
import app.common.core.media.editor.task.VideoTasks;
import app.tools.media.MediaInfo;

import android.os.Bundle;
import android.view.View;

import b.a.h_2;
import b.a.r.b_2;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

public class Mp4ToMp3Activity extends CutVideoActivity {
    public static final String KEY = StringCipher.get(new byte[]{},
            new byte[]{});

    @Override
    public void onVideoLoaded(int index, String displayName) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        final Bundle options = new Bundle();
        h_2.n(emitter -> {
            String inputSavePath = getInputPath();
            options.putString(StringCipher.get(new byte[]{}, new byte[]{}), inputSavePath);
            VideoTasks.start(emitter, options, VideoCommands.readInfo(inputSavePath));

            String outputSavePath = OutputPaths.newAudioPath();
            String output = VideoCommands.toMp3(inputSavePath, outputSavePath);
            int duration = MediaInfo.parseDuration(output);
            options.putString(StringCipher.get(new byte[]{}, new byte[]{}), outputSavePath);
            options.putInt(StringCipher.get(new byte[]{}, new byte[]{}), duration);
            emitter.onNext(options);
            emitter.onComplete();
        }).k(a.j.a.g.c_2.d(this)).o(() -> LoadingDialog.dismiss()).s((b_2 disposable) -> {
            LoadingDialog.show(Mp4ToMp3Activity.this);
        }).S(VideoTasks::finish);
    }

    @Override
    public void selectFile() {
        Analytics.onEvent(StringCipher.get(new byte[]{}, new byte[]{}));
        SelectMediaActivity.selectVideo(this, 101);
    }

}
