/*
 * Runs two FFmpeg commands over the selected media, each writing a new file, and only for users
 * whose VIP status is active. handleAction shows a VIP dialog and stops when the check fails.
 * Otherwise it maps the path through splitAudio, which runs the first command and returns a Bundle
 * with the input and output paths, then through SplitCompleteMapper, and passes the result to
 * EditorTaskRunner.handleEditorResult. splitVideoUnchecked runs the second command through
 * splitVideo, adding that output path and return code to the same Bundle, and rethrows checked
 * exceptions unchecked for use where they cannot be declared.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.ads.VipManager;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;
import app.util.LoadingDialog;
import app.videoeditor.ui.SplitCompleteMapper;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;

public class AvSplitActivity extends CutVideoActivity {
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Output of the first command from the latest run.
     */
    public String audioPath;
    /**
     * Output of the second command from the latest run.
     */
    public String videoPath;

    private Bundle splitVideo(String path, Bundle bundle) throws Exception {
        videoPath = PathManager.newOutputPath();
        String[] command = FfmpegCommands.buildLoopCommand(path, videoPath);

        // The return code is stored next to the output path so the result handler can tell
        // success, 0, from failure.
        int result = FFmpeg.execute(command);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);

        return bundle;
    }

    private void showError(Disposable it) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private Bundle splitAudio(String path, String duration) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), path);

        // A fresh output path is allocated on each call, so earlier results are not overwritten.
        audioPath = PathManager.newImagePath();
        String[] command2 = FfmpegCommands.buildTrimCommand(path, audioPath);

        FFmpeg.execute(command2);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), audioPath);

        return bundle;
    }

    @Override
    public void showDuration(int duration, String name) {
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void handleAction() {
        // The check comes before any work. A non-VIP user only sees the dialog, and no dialog,
        // Observable or FFmpeg call follows.
        if (!new VipManager().isVipActive()) {
            new PlayerLauncher(this).showVipDialog(this, false);
            return;
        }
        String path = getMediaPath();
        Observable.just(path)
                .map(value -> splitAudio(path, value))
                .map(new SplitCompleteMapper(this, path))
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .doOnSubscribe(it -> {
                    showError(it);
                })
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });
    }

    /**
     * Returns the same Bundle instance it was given, after splitVideo has added its entries to it.
     */
    public Bundle splitVideoUnchecked(String path, Bundle bundle) {
        try {
            splitVideo(path, bundle);
            return bundle;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
