/*
 * Burns an image onto a chosen video with FFmpeg at integer x and y offsets typed by the user,
 * showing a loading dialog while it runs. The video and image are picked through
 * SelectMediaActivity under request codes 201 and 101, and once both paths are set,
 * onActivityResult reveals the timeLl block and the handle button. A click goes through onClick to
 * handleAction, which checks the paths and offsets. It then subscribes to an Observable that runs
 * convertWatermark and hands its Bundle to EditorTaskRunner.handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

public class Watermarkctivity extends BaseActivity implements View.OnClickListener {
    public TextView filePathTv;
    public TextView imgPathTv;
    public EditText xEt, yEt;
    public DemoInfo demoInfo;
    public String videoPath;
    public String imgPath;
    public View selectImgView;
    public View clickedView;

    /**
     * Set to a new output path on each conversion, and the same value is also emitted in the
     * result Bundle.
     */
    public String outputPath = null;

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_watermark);
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Without a DemoInfo extra the activity closes before any view is wired, since initViews
        // needs mHintId for the title.
        if (demoInfo == null) {
            finish();
            return;
        }
        initViews();
    }


    private void onWatermarkStart(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void convertWatermark(int x, int y, ObservableEmitter<Bundle> e) throws Exception {
        //合成命令
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        EditorTaskRunner.runWithProgress(e, bundle, FfmpegCommands.getDurationMillis(videoPath));
        outputPath = PathManager.newOutputPath();

        // The command is built from the video, the new output path, the image and the parsed
        // offsets. FFmpeg.execute then blocks and returns its exit code.
        String[] cmd = FfmpegCommands.buildSnapshotCommand(videoPath, outputPath, imgPath, x, y);
        int code = FFmpeg.execute(cmd);

        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        e.onNext(bundle);
        e.onComplete();
    }


    public final void initViews() {
        this.setTitle(demoInfo.mHintId);
        filePathTv = findViewById(R.id.filePathTv);
        imgPathTv = findViewById(R.id.imgPathTv);
        xEt = findViewById(R.id.xEt);
        yEt = findViewById(R.id.yEt);

        // The activity itself handles the handle button's clicks, while the two select controls
        // use lambdas.
        findViewById(R.id.handleBtn).setOnClickListener(this);
        findViewById(R.id.selectBtn).setOnClickListener(v -> onSelectFileClick(v));
        (selectImgView = findViewById(R.id.selectImg)).setOnClickListener(v -> onSelectImgClick(v));
    }

    private void onSelectFileClick(View v) {
        selectFile();
    }

    private void onSelectImgClick(View v) {
        openImageSelector();
    }

    public void handleAction() {
        // Both paths are checked again here, so a call with either one empty only shows a toast.
        if (TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        String xStr = xEt.getText().toString().trim();
        String yStr = yEt.getText().toString().trim();
        int x;
        int y;
        try {
            // Empty or non-numeric text throws NumberFormatException; for example, an empty x
            // field shows the exception message as a toast and nothing runs. Negative numbers
            // parse and pass through.
            x = Integer.valueOf(xStr);
            y = Integer.valueOf(yStr);
        } catch (NumberFormatException e) {
            ToastUtils.showShort(e.getMessage());
            return;
        }
        // Shows the dialog on subscribe and dismisses it in doFinally, and the chain is disposed
        // when the activity is destroyed. The BasePresenter subscriber receives the single Bundle
        // in onSuccess.
        Observable.<Bundle>create(e -> convertWatermark(x, y, e))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(disposable -> onWatermarkStart(disposable))
                .doFinally(LoadingDialog::dismissDialog)
                .subscribe(new BasePresenter<Bundle>(null) {

                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }
                });
    }

    public final void selectFile() {
        SelectMediaActivity.selectVideo(this, 201);
    }


    public void openImageSelector() {
        SelectMediaActivity.selectImg(this, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201 && resultCode == RESULT_OK) {
            videoPath = SelectMediaActivity.obtainRs(data);

            filePathTv.setVisibility(View.VISIBLE);
            filePathTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoPath);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            imgPath = SelectMediaActivity.obtainRs(data);
            imgPathTv.setVisibility(View.VISIBLE);
            imgPathTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + imgPath);
        }
        // Runs after every result, cancelled ones included, so the controls appear as soon as both
        // paths are known, whichever was picked first.
        if (!TextUtils.isEmpty(imgPath) && !TextUtils.isEmpty(videoPath)) {
            findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
            findViewById(R.id.handleBtn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        clickedView = v;
        handleAction();
    }

}
