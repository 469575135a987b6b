/*
 * Converts a chosen video into an MP3 audio file, reusing the cutting screen it extends. Once a
 * file is picked, the path label appears and the action button is enabled. The action runs a
 * conversion inside an Observable that fills one Bundle with the input path, output path and
 * parsed duration, then hands that Bundle to a shared result handler.
 */
package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.LoadingDialog;
import app.common.core.media.editor.task.VideoCommands;
import app.tools.media.MediaInfo;

import android.os.Bundle;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.umeng.analytics.MobclickAgent;

public class Mp4ToMp3Activity extends CutVideoActivity {
    public static final String KEY = StringDecoder.decode(new byte[]{},
            new byte[]{});

    /**
     * Both arguments are ignored; it only reveals the path view and enables the button.
     */
    @Override
    public void showDuration(int index, String displayName) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        // Created outside the emitter lambda so that lambda can fill it.
        final Bundle options = new Bundle();
        Observable.<Bundle>create(emitter -> {
            String inputSavePath = getMediaPath();
            options.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), inputSavePath);
            EditorTaskRunner.runWithProgress(emitter, options, FfmpegCommands.getDurationMillis(inputSavePath));

            String outputSavePath = PathManager.newAudioPath();
            String output = VideoCommands.toMp3(inputSavePath, outputSavePath);
            // The duration comes from the command's output text, not from reading the new file.
            int duration = MediaInfo.parseDuration(output);
            options.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputSavePath);
            options.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), duration);
            emitter.onNext(options);
            emitter.onComplete();
        }).compose(RxLifecycleUtils.bindAutoTransformer(this)).doFinally(() -> LoadingDialog.dismissDialog()).doOnSubscribe((Disposable disposable) -> {
            LoadingDialog.showDialog(Mp4ToMp3Activity.this);
        }).subscribe(EditorTaskRunner::handleEditorResult);
    }

    @Override
    public void selectFile() {
        // Logs an analytics event before opening the video picker.
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        SelectMediaActivity.selectVideo(this, 101);
    }

}
