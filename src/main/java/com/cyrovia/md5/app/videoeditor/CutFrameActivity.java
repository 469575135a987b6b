/*
 * Crops a region out of a single video with FFmpeg. onCreate hides the crop fields and clicks
 * selectBtn itself, so the video picker (request 102) opens at once. The picked path goes to
 * openCutRect, which reads the frame size and starts SelectCutRectActivity (request 131). The
 * rectangle that comes back fills the four edit fields, handleAction checks them against the
 * stored frame size, and cutVideo runs the crop inside an Observable whose Bundle goes to
 * EditorTaskRunner.handleEditorResult. filePath, videoWidth and videoHeight carry state across
 * these steps.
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

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.math.BigDecimal;

public class CutFrameActivity extends BaseActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public TextView filePathTv;
    public EditText beginEt, endEt, heightEt, widthEt;
    public View handleBtn;
    public String filePath;
    public String outputPath = "";

    /**
     * Emits one Bundle with input path, output path and FFmpeg return code; progress is measured
     * against the input's duration in milliseconds.
     */
    private void cutVideo(int width, int height, int top, int left, ObservableEmitter<Bundle> it) throws Exception {
        Bundle data = new Bundle();
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
        EditorTaskRunner.runWithProgress(it, data, FfmpegCommands.getDurationMillis(filePath));
        // A fresh output path is taken for every run.
        outputPath = PathManager.newOutputPath();
        int code = FFmpeg.execute(FfmpegCommands.buildCropPositionCommand(filePath, outputPath, width, height, top, left));
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        it.onNext(data);
        it.onComplete();
    }


    /**
     * Runs in doOnSubscribe, so the loading dialog is up before cutVideo starts; doFinally
     * dismisses it.
     */
    private void onCutError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void onSelectVideoClick(View view) {
        SelectMediaActivity.selectVideo(this, 102);
    }

    /**
     * Set in openCutRect from the selected file and used by handleAction as the bounds for the
     * crop rectangle.
     */
    public int videoWidth;
    public int videoHeight;

    public void showSelectedFile(int code) {
        filePathTv.setVisibility(View.VISIBLE);
        filePathTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + filePath);
        openCutRect(code, filePath);
    }

    /**
     * Passes the path and frame size to SelectCutRectActivity, then prefills endEt with the
     * duration in seconds truncated to one decimal, e.g. 12345 ms gives 12.345 and then 12.3; no
     * text is set when the duration is not positive.
     */
    public void openCutRect(int requestCode, String filePath) {
        Intent cutIntent = new Intent(this, SelectCutRectActivity.class);
        cutIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        cutIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
        int[] vSize = FfmpegCommands.getVideoSize(filePath);
        videoWidth = vSize[0];
        videoHeight = vSize[1];
        cutIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoHeight);
        cutIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoWidth);
        startActivityForResult(cutIntent, 131);
        // Dividing by 1000f keeps the fraction; integer division would drop it.
        float duration = FfmpegCommands.getDurationMillis(filePath) / 1000f;
        if (duration > 0) {
            // setScale with ROUND_DOWN truncates toward zero rather than rounding.
            BigDecimal bd = new BigDecimal(duration);
            endEt.setText("" + bd.setScale(1, BigDecimal.ROUND_DOWN));
        }
    }

    public final void bindViews() {
        filePathTv = findViewById(R.id.filePathTv);
        beginEt = findViewById(R.id.beginEt);
        endEt = findViewById(R.id.endEt);
        heightEt = findViewById(R.id.heightEt);
        widthEt = findViewById(R.id.widthEt);
        handleBtn = findViewById(R.id.handleBtn);
    }

    /**
     * Both groups of fields must be filled; an empty one shows a toast and stops.
     */
    public void handleAction(View view) {
        String beginStr = beginEt.getText().toString().trim();
        String endStr = endEt.getText().toString().trim();
        String heightStr = heightEt.getText().toString().trim();
        String widthStr = widthEt.getText().toString().trim();
        if (TextUtils.isEmpty(beginStr) || TextUtils.isEmpty(endStr)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        if (TextUtils.isEmpty(heightStr) || TextUtils.isEmpty(widthStr)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // beginEt and endEt hold top and left, as set from the rectangle result; Integer.valueOf
        // throws NumberFormatException on text that is not a whole number, such as a decimal.
        int top = Integer.valueOf(beginStr);
        int left = Integer.valueOf(endStr);
        int width = Integer.valueOf(widthStr);
        int height = Integer.valueOf(heightStr);
        // top is added to width and compared with the video width, e.g. videoWidth 1280, top 200,
        // width 1100 gives 1300 and is rejected.
        if (top + width > videoWidth) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Likewise left plus height must not exceed videoHeight.
        if (left + height > videoHeight) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // Bound to the activity lifecycle until DESTROY.
        Observable.<Bundle>create(it -> cutVideo(width, height, top, left, it))
            .compose(RxLifecycleUtils.bindActivityUntilEvent(this, ActivityEvent.DESTROY))
            .doOnSubscribe(e -> onCutError(e))
            .doFinally(() -> LoadingDialog.dismissDialog())
            .subscribe(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });
    }

    public final void initListener() {
        findViewById(R.id.selectBtn).setOnClickListener(v -> onSelectVideoClick(v));
        handleBtn.setOnClickListener(this::handleAction);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked file is stored and the rectangle screen opens next.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            filePath = SelectMediaActivity.obtainRs(data);
            showSelectedFile(requestCode);
        } else if (requestCode == 131) {
            // On success the fields are filled from the returned rectangle and the action button
            // is enabled; a cancelled rectangle pick hides the fields again.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
                    findViewById(R.id.handleBtn).setEnabled(true);
                    int top = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    beginEt.setText("" + top);
                    int left = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    endEt.setText("" + left);

                    int width = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    widthEt.setText("" + width);
                    int height = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    heightEt.setText("" + height);
                }
            } else {
                findViewById(R.id.timeLl).setVisibility(View.GONE);
            }
        }
        // Runs after every result, so the screen closes whenever no video has been chosen, for
        // example when the first pick is cancelled.
        if (TextUtils.isEmpty(filePath)) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_frame);
        // Fields stay hidden until a rectangle result arrives.
        findViewById(R.id.timeLl).setVisibility(View.GONE);
        bindViews();
        initListener();
        // The simulated click opens the picker without user action.
        findViewById(R.id.selectBtn).performClick();
    }
}
