/*
 * A bottom sheet that edits the activity's brightness ratio with a seek bar. Progress p maps to (p
 * - 50) / 50, so 0 gives -1, 50 gives 0 and 100 gives 1. The constructor loads the current ratio
 * into the bar, the listener previews each value as text, and confirming writes the ratio back to
 * OneActivity and closes the sheet.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.lib.core.util.listener.SimpleSeekBarListener;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;

import java.text.DecimalFormat;

public class BrightBsDg extends BottomSheetDialog {
    public final View contentView;
    public SeekBar brightSeekBar;
    public TextView valueText;
    public OneActivity activity;

    public BrightBsDg(@NonNull Context context) {
        super(context);

        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }

        contentView = getLayoutInflater().inflate(R.layout.dialog_one_bright, null);

        brightSeekBar = contentView.findViewById(R.id.seekBar);
        valueText = contentView.findViewById(R.id.curVTv);

        float brightRatio = activity.getBrightRatio();
        // This is the inverse of the confirm mapping: a ratio r becomes (r + 1) * 50, so 0.2 gives
        // 60 and -0.5 gives 25. The int cast truncates, so 0.013 becomes 50.65 and then 50.
        brightSeekBar.setProgress((int) ((brightRatio + 1) * 50));

        setContentView(contentView);

        // Listeners are bound after setProgress, so the initial progress does not fill the preview
        // text.
        bindListeners();
    }

    private void onConfirmClick(View ignoredView) {
        // Progress 60 gives (60 - 50) / 50 = 0.2. The string round trip returns the same float
        // that the division produced.
        String mf = String.valueOf((brightSeekBar.getProgress() - 50) / 50.f);
        activity.setBrightRatio(Float.valueOf(mf));
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }

    public final void bindListeners() {
        brightSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pattern comes from a decoded text. Only the preview is formatted; confirming
                // stores the unformatted ratio.
                DecimalFormat decimalFormat = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String newBright = decimalFormat.format((progress - 50) / 50.f);
                valueText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + newBright);
            }
        });
        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }
}
