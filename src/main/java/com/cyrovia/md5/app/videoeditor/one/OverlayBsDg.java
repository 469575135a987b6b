/*
 * A bottom sheet that edits an OverLayBean supplied by the caller, using two opacity seek bars, a
 * picture checkbox, radio groups for the video source and the location, and a padding field. The
 * constructor finds the views, fills in the padding, binds the listeners and then loads both
 * opacities into the seek bars. Choosing the select-video option opens a picker started from the
 * activity with request code 323, so the chosen file is delivered to OneActivity rather than to
 * this sheet. Confirm copies the controls into the same bean object and passes it to the activity.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.util.ToastUtils;
import app.lib.core.util.listener.SimpleSeekBarListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;
import com.zhihu.matisse.MimeType;

public class OverlayBsDg extends BottomSheetDialog {
    public final View contentView;
    public RadioGroup videoRadioGroup, locationRadioGroup;
    public SeekBar alphaSeekBar, picAlphaSeekBar;
    public TextView videoValueText, picValueText;
    public CheckBox picNeedCheckBox;
    public EditText distanceEdit;
    /**
     * This is the caller's object, not a copy, so every setter call on confirm changes it in
     * place.
     */
    public OverLayBean overlayBean;
    public OneActivity activity;

    public OverlayBsDg(@NonNull Context context, OverLayBean overLayBean) {
        super(context);
        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }
        contentView = getLayoutInflater().inflate(R.layout.dialog_one_overlay, null);
        setContentView(contentView);
        this.overlayBean = overLayBean;
        videoRadioGroup = contentView.findViewById(R.id.videoRb);
        locationRadioGroup = contentView.findViewById(R.id.locationRb);
        alphaSeekBar = contentView.findViewById(R.id.alphaSb);
        picAlphaSeekBar = contentView.findViewById(R.id.picAlphaSb);
        videoValueText = contentView.findViewById(R.id.videoValTv);
        picValueText = contentView.findViewById(R.id.picValTv);
        picNeedCheckBox = contentView.findViewById(R.id.picNeedCb);
        distanceEdit = contentView.findViewById(R.id.distEt);
        // Only the padding is prefilled from the bean. The radio groups and the checkbox start at
        // the layout's defaults, not at the bean's location, random or needPic values.
        distanceEdit.setText(overlayBean.getPadding() + "");


        bindListeners();
        // This runs after bindListeners, so the seek bar listeners refresh both value labels.
        // SeekBar reports no change when a bean value equals the bar's current progress, and in
        // that case the label keeps its layout text.
        syncSeekBars();
    }

    private void onVideoSourceChanged(RadioGroup radioGroup, int checkedId) {
        // Only the select-video button opens a picker. Switching back to random does nothing here,
        // and the choice is read again on confirm.
        if (checkedId == R.id.selectVideoRb) {
            // Starts the picker from the activity with all media types and one item, so the result
            // arrives in the activity's onActivityResult under code 323.
            Matisse
                    .from(activity)
                    .choose(MimeType.ofAll(), false)
                    .countable(false)
                    .capture(false)
                    .maxSelectable(1)
                    .restrictOrientation(1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .forResult(323);
        }
    }

    public final void syncSeekBars() {
        picAlphaSeekBar.setProgress(overlayBean.getPicProgress());
        alphaSeekBar.setProgress(overlayBean.getVideoProgress());
    }

    private void onConfirmClick(View ignoredView) {
        // All controls are copied into the bean before the padding is parsed. If the padding text
        // is rejected, the opacities, the flag and the location have already been written.
        overlayBean.setVideoProgress(alphaSeekBar.getProgress());
        overlayBean.setPicProgress(picAlphaSeekBar.getProgress());
        overlayBean.setNeedPic(picNeedCheckBox.isChecked());
        // Any other checked id, including -1 when nothing is checked, means a chosen video, so the
        // random flag becomes false.
        if (videoRadioGroup.getCheckedRadioButtonId() == R.id.randomRb) {
            overlayBean.setRandom(true);
        } else {
            overlayBean.setRandom(false);
        }
        // The location and padding are written after this call, into the same bean object that was
        // passed here.
        activity.setOverlayBean(overlayBean);
        // If no location button is checked, no case matches and the bean keeps its previous
        // location.
        switch (locationRadioGroup.getCheckedRadioButtonId()) {
            case R.id.leftTopRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.leftMidRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.leftBotRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.rightTopRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.rightMidRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.rightBotRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case R.id.centerRb:
                overlayBean.setLocation(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
        }
        // Integer.valueOf rejects empty text or non-integers such as "12.5". In that case the
        // parser's message is shown and the sheet stays open.
        String dt = distanceEdit.getText().toString();
        try {
            overlayBean.setPadding(Integer.valueOf(dt));
        } catch (NumberFormatException e) {
            ToastUtils.showShort(e.getMessage());
            return;
        }
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }

    public final void bindListeners() {
        videoRadioGroup.setOnCheckedChangeListener(this::onVideoSourceChanged);

        picAlphaSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Whatever the label holds before its first space is kept, and the rest is
                // replaced with a decoded separator and the new progress, so the layout's leading
                // word survives every update.
                String value = picValueText.getText().toString();
                String[] split = value.split(" ");
                picValueText.setText(split[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) +
                        progress);
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onStopTrackingTouch(seekBar);
                String value = videoValueText.getText().toString();
                String[] split = value.split(" ");
                videoValueText.setText(split[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) +
                        progress);
            }
        });

        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }
}
