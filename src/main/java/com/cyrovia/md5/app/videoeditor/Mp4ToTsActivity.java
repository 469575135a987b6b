/*
 * Subclass of CutVideoActivity that runs one ffmpeg command on the media from getMediaPath and
 * writes the output to a new PathManager path. handleAction runs convertToTs in an Observable and
 * shows the loading dialog on subscribe. doFinally dismisses it, and the bundle is handed to
 * EditorTaskRunner.handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util.LoadingDialog;

import android.os.Bundle;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;
import app.rx.lifecycle.RxLifecycleUtils;

public class Mp4ToTsActivity extends CutVideoActivity {

    public final static String bundleKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void showProgressDialog(Disposable d) throws Exception {
        LoadingDialog.showDialog(Mp4ToTsActivity.this);
    }

    /**
     * Progress reporting starts before the blocking ffmpeg call; the result code and output path
     * are then added to the same bundle, which is emitted once.
     */
    private void convertToTs(ObservableEmitter<Bundle> e) throws Exception {
        Bundle bundle = new Bundle();
        String inputPath = getMediaPath();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), inputPath);
        EditorTaskRunner.runWithProgress(e, bundle, FfmpegCommands.getDurationMillis(inputPath));//更新进度
        String outPath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int error = FFmpeg.execute(FfmpegCommands.buildExtractFrameCommand(inputPath, outPath));
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), error);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outPath);
        e.onNext(bundle);
        e.onComplete();

    }

    /**
     * Ignores the duration and info, only revealing the path view and enabling the start button.
     */
    @Override
    public void showDuration(int duration, String info) {
        findViewById(R.id.filePathTv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);

    }

    @Override
    public void handleAction() {

        // doFinally dismisses the dialog on completion, error or disposal at DESTROY alike.
        Observable.<Bundle>create(e -> convertToTs(e)).compose(RxLifecycleUtils.bindActivityUntilEvent(this, ActivityEvent.DESTROY)).doFinally(() -> LoadingDialog.dismissDialog()).doOnSubscribe(disposable -> showProgressDialog(disposable)).subscribe(result -> EditorTaskRunner.handleEditorResult(result));
    }
}
