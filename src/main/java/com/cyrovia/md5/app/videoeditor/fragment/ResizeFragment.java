/*
 * Lets the user choose new pixel dimensions for the selected video and writes a resized copy with
 * FFmpeg. onMediaSelected probes the source size, stores it as the reference for later math, and
 * fills both fields with it. The text watchers then keep the fields in proportion, or warn about
 * sizes below the source. buildResult picks either a plain scale command or a letterbox command
 * from the two check boxes and reports the FFmpeg exit code through the bundle.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.SimpleTextWatcher;
import app.util.ToastUtils;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovia.md0.R;

public class ResizeFragment extends EditorBaseFragment {

    /**
     * Source dimensions from the last probe. They stay 0 until onMediaSelected runs, and both the
     * ratio math and the letterbox command depend on them.
     */
    public int originalHeight;
    public int originalWidth;
    /**
     * When checked, the two size fields are locked to the source aspect ratio and the black-bar
     * option is disabled.
     */
    public CheckBox radioCheck;
    public EditText widthEdit;
    public EditText heightEdit;
    public TextView infoText;
    public CheckBox blackCheck;

    @Override
    public void initData() {

    }

    @Override
    public String buildResult(Bundle outputBundle) {
        // Both fields must hold plain integers when this runs, because Integer.valueOf throws
        // NumberFormatException on empty or non-numeric text.
        int width = Integer.valueOf(widthEdit.getText().toString());
        int height = Integer.valueOf(heightEdit.getText().toString());
        String output;
        boolean checked = radioCheck.isChecked();
        boolean blackCheck = ResizeFragment.this.blackCheck.isChecked();
        output = PathManager.newOutputPath();
        int code;
        // Scaling wins whenever the ratio lock is on, even if the black-bar box was left checked,
        // because disabling that box does not clear it. Only ratio off with black bars on takes
        // the letterbox path, which also needs the source size.
        if (checked || !blackCheck) {
            code = FFmpeg.execute(FfmpegCommands.buildScaleCommand(this.videoPath,
                    output, width, height));
        } else {
            code = FFmpeg.execute(FfmpegCommands.buildLetterboxCommand(this.videoPath, output,
                    originalWidth, originalHeight, width, height));
        }
        // The FFmpeg exit code goes back to the caller in the bundle, while the return value is
        // the output path.
        outputBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        return output;
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + this.videoPath);
        // getVideoSize returns the width at index 0 and the height at index 1.
        int[] param = FfmpegCommands.getVideoSize(this.videoPath);
        originalWidth = param[0];
        originalHeight = param[1];
        infoText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + originalWidth +
                StringDecoder.decode(new byte[]{}, new byte[]{}) + originalHeight);
        widthEdit.setText(originalWidth+"");
        heightEdit.setText(originalHeight+"");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_resize;
    }


    @Override
    public void initListener() {
        super.initListener();
        widthEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The focus test lets only the field being typed in drive the other one. The
                // setText on the partner fires that field's watcher, but the partner is unfocused,
                // so the update stops there. Example: with a 1920x1080 source, typing 1280 gives
                // 1280 * 1080 / 1920 = 720 in the height field.
                if (radioCheck.isChecked() && widthEdit.isFocused()) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        int value = Integer.valueOf(s.toString());
                        heightEdit.setText((int) (value * originalHeight * 1f / originalWidth)+"");
                    }
                } else if (blackCheck.isChecked()) {
                    if (!TextUtils.isEmpty(s.toString())){
                        if (Integer.valueOf(s.toString()) < originalWidth) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{})+ originalWidth);
                        }
                    }
                }
            }
        });
        heightEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the width watcher: with a 1920x1080 source, a height of 720 gives 720
                // * 1920 / 1080 = 1280 in the width field.
                if (radioCheck.isChecked() && heightEdit.isFocused()) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        int value = Integer.valueOf(s.toString());
                        widthEdit.setText((int) (value * originalWidth * 1f / originalHeight)+"");
                    }
                }else if (blackCheck.isChecked()) {
                    if (!TextUtils.isEmpty(s.toString())){
                        if (Integer.valueOf(s.toString()) < originalHeight) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{})+ originalHeight);
                        }
                    }
                }
            }
        });
        radioCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateBlackEnabled(buttonView, isChecked));
    }

    /**
     * Disables the black-bar box while the ratio lock is on, so the two options cannot be switched
     * on together from the UI. The box's checked state is left as it was.
     */
    private void updateBlackEnabled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            blackCheck.setEnabled(false);
        } else {
            blackCheck.setEnabled(true);
        }
    }

    @Override
    public void initView() {
        super.initView();
        // These views must be bound here before initListener attaches watchers and listeners to
        // them.
        infoText = (TextView) mRootView.findViewById(R.id.infoTv);
        widthEdit = (EditText) mRootView.findViewById(R.id.widthEt);
        heightEdit = (EditText) mRootView.findViewById(R.id.heightEt);
        radioCheck = (CheckBox) mRootView.findViewById(R.id.radioCb);
        blackCheck = (CheckBox) mRootView.findViewById(R.id.blackCb);
    }
}
