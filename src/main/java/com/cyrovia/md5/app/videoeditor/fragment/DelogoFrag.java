/*
 * Applies one FFmpeg command to a user-chosen rectangle of a video, without going through
 * EditorBaseFragment. initData triggers the select button, and the picked path arrives in
 * onActivityResult and leads to openCropSelector. That method records the video size and opens
 * SelectCutRectActivity, whose rectangle comes back into four edit fields. onCropClick checks VIP
 * status and the rectangle bounds, then runs runCrop inside an Observable that shows a loading
 * dialog and hands the resulting Bundle to EditorTaskRunner. A checkbox lets the user replace the
 * default start time and duration with typed values.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import static android.app.Activity.RESULT_OK;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.prompt.BasePresenter;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.app.videoeditor.SelectCutRectActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;

public class DelogoFrag extends BaseFragment
{

    public TextView filePathView;
    /**
     * Holds the rectangle X value returned by the crop screen.
     */
    public EditText beginEdit;
    /**
     * Holds the rectangle Y value read in onCropClick; openCropSelector first writes the rounded
     * duration here, and a successful crop result overwrites it.
     */
    public EditText endTimeEdit;
    public EditText heightEdit;
    public EditText widthEdit;

    /**
     * Set in openCropSelector from FfmpegCommands.getVideoSize and used by onCropClick to bound
     * the rectangle.
     */
    public int videoWidth;
    public int videoHeight;
    public EditText startEdit;
    public EditText durationEdit;
    /**
     * When checked, runCrop takes its start and duration from startEdit and durationEdit instead
     * of the defaults.
     */
    public CheckBox cutCheckBox;
    public View handleButton;
    public String videoPath;
    /**
     * Replaced with a fresh path on each runCrop.
     */
    public String outputPath = "";

    @Override
    public int getLayoutId()
    {
        return R.layout.frag_delogo;
    }

    @Override
    public BasePresenter createPresenter()
    {
        return null;
    }

    @Override
    public boolean useEventBus()
    {
        return false;
    }

    @Override
    public void initData()
    {
        // Opens the picker as soon as the screen starts; the click only acts if initListener has
        // already attached its listener.
        mRootView.findViewById(R.id.selectBtn).performClick();
    }

    @Override
    public void initListener()
    {
        mRootView.findViewById(R.id.selectBtn).setOnClickListener(v -> {
            // Request code 102 is matched in onActivityResult.
            SelectMediaActivity.selectVideo(this, 102);

        });
        cutCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onDurationToggled(buttonView, isChecked));
        handleButton.setOnClickListener(this::onCropClick);
    }

    @Override
    public void initView()
    {
        // The rectangle fields stay hidden until the crop screen returns a result.
        mRootView.findViewById(R.id.timeLl).setVisibility(View.GONE);
        filePathView = mRootView.findViewById(R.id.filePathTv);
        beginEdit = mRootView.findViewById(R.id.beginEt);
        endTimeEdit = mRootView.findViewById(R.id.endEt);
        heightEdit = mRootView.findViewById(R.id.heightEt);
        widthEdit = mRootView.findViewById(R.id.widthEt);
        startEdit = mRootView.findViewById(R.id.startEt);
        durationEdit = mRootView.findViewById(R.id.endEdit);
        cutCheckBox = mRootView.findViewById(R.id.duanCb);
        handleButton = mRootView.findViewById(R.id.handleBtn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 102 carries the picked video and goes straight on to the crop screen; code 131
        // carries the rectangle.
        if (requestCode == 102 && resultCode == RESULT_OK)
        {
            videoPath = SelectMediaActivity.obtainRs(data);
            showFileInfo(requestCode);
        } else if (requestCode == 131)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    // Shows the rectangle fields and enables the handle button; any missing extra
                    // defaults to 0.
                    mRootView.findViewById(R.id.timeLl).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.handleBtn).setEnabled(true);
                    int beginX = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    beginEdit.setText("" + beginX);
                    int beginY = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    endTimeEdit.setText("" + beginY);
                    int width = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    widthEdit.setText("" + width);
                    int height = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    heightEdit.setText("" + height);
                }
            } else
            {
                // A cancelled crop screen hides the fields again.
                mRootView.findViewById(R.id.timeLl).setVisibility(View.GONE);
            }
        }

        // Checked after every result, so if no video path is set, for example because the first
        // pick was cancelled, the screen closes.
        if (TextUtils.isEmpty(videoPath))
            getActivity().finish();
    }

    public void showFileInfo(final int code)
    {
        filePathView.setVisibility(View.VISIBLE);
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(videoPath));
        openCropSelector(code, videoPath);
    }

    public void onCropClick(View v)
    {
        // Every run needs an active VIP membership; without it the dialog is shown and nothing is
        // processed.
        if (!new VipManager().isVipActive())
        {
            new PlayerLauncher(getActivity()).showVipDialog(
                    getActivity(), false);
            return;
        }
        String beginXStr = beginEdit.getText().toString().trim();
        String beginYStr = endTimeEdit.getText().toString().trim();
        String heightStr = heightEdit.getText().toString().trim();
        String widthStr = widthEdit.getText().toString().trim();
        // X and Y are checked first, then width and height, and each pair has its own toast.
        if (TextUtils.isEmpty(beginXStr) || TextUtils.isEmpty(beginYStr))
        {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        if (TextUtils.isEmpty(heightStr) || TextUtils.isEmpty(widthStr))
        {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        int beginX = Integer.valueOf(beginXStr);
        int beginY = Integer.valueOf(beginYStr);
        int width = Integer.valueOf(widthStr);
        int height = Integer.valueOf(heightStr);
        // Rejects rectangles that pass the right edge: with videoWidth 1280, beginX 1200 and width
        // 100 the sum of 1300 fails, while a sum of exactly 1280 passes.
        if (beginX + width > videoWidth)
        {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // The same check against videoHeight covers the bottom edge.
        if (beginY + height > videoHeight)
        {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // The work is bound to the fragment until DESTROY; the loading dialog appears on subscribe
        // and doFinally dismisses it on completion, error or disposal.
        Observable.<Bundle>create(emitter -> runCrop(width, height, beginX, beginY, emitter))
                .compose(RxLifecycleUtils.bindUntilFragmentEventTransformer(
                        this, FragmentEvent.DESTROY))
                .doOnSubscribe(disposable -> showError(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new app.presenter.BasePresenter<Bundle>(null)
                {
                    @Override
                    public void onSuccess(Bundle data)
                    {
                        // Receives the Bundle built by runCrop, holding the paths and the FFmpeg
                        // return code.
                        EditorTaskRunner.handleEditorResult(data);
                    }
                });
    }

    private void runCrop(int width, int height, int beginX, int beginY, ObservableEmitter<Bundle> emitter) throws Exception
    {
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        // runWithProgress gets the video duration and the same args Bundle that is emitted at the
        // end, before FFmpeg starts.
        long durationMs = FfmpegCommands.getDurationMillis(videoPath);
        EditorTaskRunner.runWithProgress(emitter, args, durationMs);
        outputPath = PathManager.newOutputPath();
        // These defaults apply unless the duration checkbox is checked.
        String startTime = StringDecoder.decode(new byte[]{}, new byte[]{});
        String duration = StringDecoder.decode(new byte[]{}, new byte[]{});
        if (cutCheckBox.isChecked())
        {
            startTime = startEdit.getText().toString().trim();
            duration = durationEdit.getText().toString().trim();
        }
        // The rectangle, start and duration go into one FFmpeg command, and its return code is
        // stored in the Bundle rather than raised, so a failed run still reaches onSuccess.
        int result = FFmpeg.execute(FfmpegCommands.buildCompositeCommand(videoPath, outputPath, width, height, beginX, beginY, startTime, duration));
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        args.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        // Emits one Bundle and completes, which triggers doFinally.
        emitter.onNext(args);
        emitter.onComplete();
    }

    private void showError(Disposable disposable) throws Exception
    {
        // Called from doOnSubscribe to show the loading dialog while runCrop works.
        LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void openCropSelector(int requestCode, String inputPath)
    {
        Intent intent = new Intent(getActivity(), SelectCutRectActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), inputPath);
        // Index 0 is stored as the width and index 1 as the height, before the crop screen opens,
        // so onCropClick can check bounds against them.
        int[] size = FfmpegCommands.getVideoSize(inputPath);
        videoWidth = size[0];
        videoHeight = size[1];
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoHeight);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoWidth);
        startActivityForResult(intent, 131);
        // Converts milliseconds to seconds; setScale(1, ROUND_DOWN) truncates, so 12370 ms shows
        // as 12.3, and nothing is written when the duration is 0 or less.
        float duration = FfmpegCommands.getDurationMillis(inputPath) / 1000F;
        if (duration > 0)
        {
            BigDecimal bigDecimal = new BigDecimal(duration);

            endTimeEdit.setText("" + bigDecimal.setScale(1, BigDecimal.ROUND_DOWN));
        }
    }

    //隐藏或显示片段按钮操作
    private void onDurationToggled(CompoundButton buttonView, boolean isChecked)
    {
        // Prefills the full length in seconds without rounding, e.g. 12370 ms gives 12.37.
        if (isChecked)
        {
            mRootView.findViewById(R.id.duanLl).setVisibility(View.VISIBLE);
            long durationMs = FfmpegCommands.getDurationMillis(videoPath);
            float duration = durationMs / 1000F;
            durationEdit.setText("" + duration);
        } else
            mRootView.findViewById(R.id.duanLl).setVisibility(View.GONE);
    }

    /**
     * Decoded once, when the class is initialised.
     */
    public static final String decodedLabel = StringDecoder.decode(new byte[]{}, new byte[]{});
}
