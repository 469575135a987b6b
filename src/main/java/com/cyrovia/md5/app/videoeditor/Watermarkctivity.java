package com.cyrovia.md5.app.videoeditor;

import app.ffmpeg.core.CommandRunner;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.base.mvp.observer.BaseObserver;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.ProgressDialogHelper;
import app.util2.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import b.a.h_2;
import b.a.i_2;
import b.a.r.b_2;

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

    public String outputPath = null;

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_watermark);
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (demoInfo == null) {
            finish();
            return;
        }
        initViews();
    }


    private void onWatermarkStart(b_2 disposable) throws Exception {
        ProgressDialogHelper.showWithMessage(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void convertWatermark(int x, int y, i_2 e) throws Exception {
        //合成命令
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        EditorTaskRunner.prepare(e, bundle, FfmpegCommands.getMediaInfo(videoPath));
        outputPath = PathManager.newOutputPath();

        String cmd = FfmpegCommands.watermarkCommand(videoPath, outputPath, imgPath, x, y);
        int code = CommandRunner.run(cmd);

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
        if (TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        String xStr = xEt.getText().toString().trim();
        String yStr = yEt.getText().toString().trim();
        int x = Integer.valueOf(xStr);
        int y = Integer.valueOf(yStr);
        h_2.n(e -> convertWatermark(x, y, e))
                .k(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .s(disposable -> onWatermarkStart(disposable))
                .o(ProgressDialogHelper::dismiss)
                .a(new BaseObserver<Bundle>(null) {

                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleResult(bundle);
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
