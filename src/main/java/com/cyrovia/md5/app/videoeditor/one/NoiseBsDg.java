/*
 * A bottom sheet that edits the activity's noise ratio with a seek bar whose progress is the ratio
 * itself, with no offset or scaling. The constructor loads the current ratio, the listener shows
 * each new progress after a decoded label, and confirming writes the progress back to OneActivity
 * before closing.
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

public class NoiseBsDg extends BottomSheetDialog {
    public final View contentView;
    public SeekBar noiseSeekBar;
    public TextView noiseValueText;
    public OneActivity activity;

    public NoiseBsDg(@NonNull Context context) {
        super(context);
        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }
        contentView = getLayoutInflater().inflate(R.layout.dialog_one_noise, null);
        noiseSeekBar = contentView.findViewById(R.id.seekBar);
        noiseValueText = contentView.findViewById(R.id.curVTv);
        int noiseRatio = activity.getNoiseRatio();
        // SeekBar clamps progress to its range, so a stored ratio outside that range comes back
        // clamped if the user then confirms.
        noiseSeekBar.setProgress(noiseRatio);
        setContentView(contentView);
        // The listener is attached after setProgress, so the label is not filled from the starting
        // value; it changes only on the next progress change.
        bindListeners();
    }

    private void onConfirmClick(View ignoredView) {
        // Stored as it is, unlike the brightness sheet, which shifts the value by 50 and divides
        // it by 50.
        int mf = noiseSeekBar.getProgress();
        activity.setNoiseRatio(mf);
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }

    public final void bindListeners() {
        noiseSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows a decoded prefix followed by the raw progress number.
                noiseValueText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress);
            }
        });
        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }
}
