/*
 * Converts one chosen video file with FFmpeg into a renamed copy in the editor's work directory,
 * showing a loading dialog while it runs. The path comes from the launching intent, and if it is
 * absent, initData opens the file chooser under request code 166. handleAction wraps convertToMp4
 * in an Observable whose one Bundle carries the input path, FFmpeg's return code and the output
 * path to EditorTaskRunner.handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.android.approval.file_choose.FileChooserActivity;
import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.io.File;

public class Ts2Mp4Activity extends com.pellarex.baselib.base.BaseActivity{

    public static final String TAG = StringDecoder.decode(new byte[]{},new byte[]{});

    public Button selectBtn;
    public View handleBtn;
    public TextView filePathTv;
    /**
     * Source video path, set by handleIntent or by a successful chooser result, and read by
     * convertToMp4 when the Observable is subscribed.
     */
    public String filePath;

    private void onConvertStart(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this);
    }
    private void convertToMp4(ObservableEmitter<Bundle> e) throws Exception {
        String path = filePath;
        Bundle extras = new Bundle();
        extras.putString(StringDecoder.decode(new byte[]{},new byte[]{}),path);
        // Progress reporting starts with the source duration before the blocking FFmpeg.execute
        // call, and it uses the same extras Bundle that is emitted at the end.
        EditorTaskRunner.runWithProgress(e,extras, FfmpegCommands.getDurationMillis(path));

        //合成命令
        String workDir = PathManager.ensureWorkDir();
        String fileName = new File(path).getName();
        // Only a matching suffix is replaced: the last three characters are cut, so a 9-character
        // name keeps its first 6 before the new suffix is added. Any other name just gets the
        // suffix appended.
        if(fileName.toLowerCase().endsWith(StringDecoder.decode(new byte[]{},new byte[]{}))){
            fileName = fileName.substring(0,fileName.length() - 3) + StringDecoder.decode(new byte[]{},new byte[]{});
        }else {
            fileName = fileName + StringDecoder.decode(new byte[]{},new byte[]{});
        }
        String out = new File(workDir,fileName).getAbsolutePath();
        // FFmpeg.execute blocks until the job ends and returns its exit code, which is passed on
        // unchecked.
        int code= FFmpeg.execute(FfmpegCommands.buildJoinCommand(new String[]{path},out));

        extras.putInt(StringDecoder.decode(new byte[]{},new byte[]{}), code);
        extras.putString(StringDecoder.decode(new byte[]{},new byte[]{}), out);
        e.onNext(extras);
        e.onComplete();
    }

    private void onHandleClick(View v) {
        handleAction();
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_cut_video;
    }

    @Override
    public void handleIntent(Intent intent) {
        String stringExtra = intent.getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));
        if(!TextUtils.isEmpty(stringExtra)) {
            filePath = stringExtra;
        }
    }

    @Override
    public void initData() {
        // Without a path nothing can run yet, so conversion waits for onActivityResult.
        if(TextUtils.isEmpty(filePath)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
            FileUtils.launchFileChooserBasic(this,166);
            return;
        }

        filePathTv.setVisibility(View.VISIBLE);
        filePathTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + filePath);
        findViewById(R.id.handleBtn).setEnabled(true);
        // With a path from the intent, conversion begins at once without a button press.
        handleAction();
    }

    @Override
    public void initView() {
        selectBtn = findViewById(R.id.selectBtn);
        filePathTv = findViewById(R.id.filePathTv);
        handleBtn = findViewById(R.id.handleBtn);
    }


    public void handleAction() {
        // The dialog is shown on subscribe and dismissed in doFinally, so it closes on completion,
        // error or disposal. The chain is disposed when the activity is destroyed.
        Observable.<Bundle>create(e -> {
            convertToMp4(e);
        }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doFinally(LoadingDialog::dismissDialog)
                .doOnSubscribe(disposable -> onConvertStart(disposable))
                .subscribe(bundle -> EditorTaskRunner.handleEditorResult(bundle));
    }


    @Override
    public void initListener() {
        handleBtn.setOnClickListener(v -> onHandleClick(v));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, closes the activity. A successful pick only
        // enables the button and does not start conversion.
        if (requestCode == 166 && resultCode == RESULT_OK) {
            filePath = FileChooserActivity.obtainResult(data).path;
            filePathTv.setVisibility(View.VISIBLE);
            filePathTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + filePath);
            findViewById(R.id.handleBtn).setEnabled(true);
        }else{
            finish();
        }
    }
}
