/*
 * Runs an FFmpeg command that takes a typed duration, width, height and six-digit hex colour and
 * writes a new file. The colour can be typed or chosen in a dialog with three RGB seek bars. The
 * dialog writes the hex back into colorEdit and keeps the confirmed channels in red, green and
 * blue for its next opening. The handle button first checks VIP status, then runs generateImage
 * inside an RxJava Observable with a loading dialog around it. The resulting bundle goes to
 * EditorTaskRunner.handleEditorResult. The stream is bound to the fragment lifecycle until
 * DESTROY.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.PlayerLauncher;
import app.util.LoadingDialog;
import app.lib.core.util.listener.SimpleSeekBarListener;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.trello.rxlifecycle3.android.FragmentEvent;

public class OneColorFragment extends BaseFragment {
    public EditText durationEdit, widthEdit, heightEdit, colorEdit;
    /**
     * These are the picker's starting channel values. They change only when OK is pressed, so
     * Cancel keeps the last confirmed colour.
     */
    public int red = 127, green = 127, blue = 210;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_one_color;
    }

    @Override
    public void initData() {

    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used; the Rx chain in onHandleClick subscribes directly.
        return null;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public void initView() {
        durationEdit = mRootView.findViewById(R.id.durationEt);
        widthEdit = mRootView.findViewById(R.id.widthEt);
        heightEdit = mRootView.findViewById(R.id.heightEt);
        colorEdit = mRootView.findViewById(R.id.colorEt);

    }

    /**
     * The chain has no subscribeOn, so this runs synchronously on the thread that subscribes,
     * which is the click handler's thread.
     */
    private void generateImage(ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle result = new Bundle();
        // The field text goes into the command unparsed; nothing in this class checks it.
        String duration = durationEdit.getText().toString();
        String width = widthEdit.getText().toString();
        String height = heightEdit.getText().toString();
        String color = colorEdit.getText().toString();
        String path = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        int res = FFmpeg.execute(FfmpegCommands.buildTaggedCommand(duration, width, height, color, path));
        // The bundle carries both the return code and the output path, because it is the only
        // thing onSuccess passes on.
        result.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), res);
        result.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
        // Emits exactly once and then completes. An exception thrown above goes to the
        // subscriber's error path instead.
        emitter.onNext(result);
        emitter.onComplete();
    }

    private void onHandleClick(View view) {
        // Users without an active VIP state see the VIP dialog, and no command is started.
        if (!new VipManager().isVipActive()) {
            new PlayerLauncher(getActivity()).showVipDialog(getActivity(), false);
            return;
        }
        // compose disposes the stream if the fragment is destroyed. doOnSubscribe shows the
        // loading dialog before generateImage runs. doFinally dismisses it after success, error or
        // disposal.
        Observable.create(this::generateImage)
                .compose(RxLifecycleUtils.bindFragmentUntilEvent(this, FragmentEvent.DESTROY))
                .doOnSubscribe(disposable -> showProgress(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new app.presenter.BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle result) {
                        EditorTaskRunner.handleEditorResult(result);
                    }
                });
    }

    private void showProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.sltColorBtn).setOnClickListener(view -> showColorPicker());
        mRootView.findViewById(R.id.handleBtn).setOnClickListener(view -> onHandleClick(view));
    }

    public final void showColorPicker() {
        final Dialog colorPickerDialog = new Dialog(getActivity());
        colorPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorPickerDialog.setContentView(R.layout.dialog_color_picker);
        colorPickerDialog.setCancelable(true);

        // Copies the dialog window's current attributes and changes only the size to wrap content.
        // They are applied only after show() at the end of this method.
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.copyFrom(colorPickerDialog.getWindow().getAttributes());
        wlmp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final View colorResultView = colorPickerDialog.findViewById(R.id.view_result);
        final SeekBar redSeekBar = colorPickerDialog.findViewById(R.id.seekbar_red);
        final SeekBar greenSeekBar = colorPickerDialog.findViewById(R.id.seekbar_green);
        final SeekBar blueSeekBar = colorPickerDialog.findViewById(R.id.seekbar_blue);

        final TextView redText = colorPickerDialog.findViewById(R.id.tv_red);
        final TextView greenText = colorPickerDialog.findViewById(R.id.tv_green);
        final TextView blueText = colorPickerDialog.findViewById(R.id.tv_blue);

        // Labels, bars and preview are seeded from the stored channels, so a reopened dialog shows
        // the last confirmed colour.
        redText.setText("" + red);
        greenText.setText("" + green);
        blueText.setText("" + blue);

        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        colorResultView.setBackgroundColor(Color.rgb(red, green, blue));
        // Each listener updates its own label. It recomputes the preview from all three bars, so
        // the preview always shows the combined colour rather than one channel.
        redSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                redText.setText("" + progress);
                colorResultView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            }
        });
        greenSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                greenText.setText("" + progress);
                colorResultView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            }
        });
        blueSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blueText.setText("" + progress);
                colorResultView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
            }
        });

        final View bt_ok = colorPickerDialog.findViewById(R.id.bt_ok);
        final View bt_cancel = colorPickerDialog.findViewById(R.id.bt_cancel);

        // Dismisses first, then copies the three bar values into the fields and formats each one
        // as two hex digits.
        bt_ok.setOnClickListener(view -> {
            colorPickerDialog.dismiss();
            red = redSeekBar.getProgress();
            green = greenSeekBar.getProgress();
            blue = blueSeekBar.getProgress();
            String rs = Integer.toHexString(red), gs = Integer.toHexString(green), bs = Integer.toHexString(blue);
            // Integer.toHexString gives a single digit below 16, so padding is needed. For
            // example, red 10, green 255 and blue 0 become "0a", "ff" and "00", giving "0aff00".
            if (rs.length() == 1) {
                rs = "0" + rs;
            }
            if (gs.length() == 1) {
                gs = "0" + gs;
            }
            if (bs.length() == 1) {
                bs = "0" + bs;
            }

            colorEdit.setText(rs + gs + bs);
        });
        // Cancel leaves red, green, blue and colorEdit untouched.
        bt_cancel.setOnClickListener(view -> colorPickerDialog.dismiss());
        colorPickerDialog.show();
        colorPickerDialog.getWindow().setAttributes(wlmp);
    }


}
