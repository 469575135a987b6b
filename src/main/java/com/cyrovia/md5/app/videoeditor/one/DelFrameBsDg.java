/*
 * A bottom sheet for the activity's frame-deletion ratio and its black-frame flag. It opens with
 * both current values. On confirm it stores a whole number of at least 1, together with the
 * checkbox state, in OneActivity.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;

public class DelFrameBsDg extends BottomSheetDialog {
    public final View contentView;
    public final EditText delFrameEdit;
    public OneActivity activity;

    public DelFrameBsDg(@NonNull Context context) {
        super(context);

        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }

        contentView = getLayoutInflater().inflate(R.layout.dialog_del_frame, null);

        // blackFrameCb is declared lower in the class; its position there does not affect this
        // assignment.
        blackFrameCb = contentView.findViewById(R.id.blackCb);
        delFrameEdit = contentView.findViewById(R.id.radioEt);
        delFrameEdit.setText("" + activity.getDelFrameRatio());
        blackFrameCb.setChecked(activity.isBlackFrame());
        delFrameEdit.setSelection(delFrameEdit.getText().length());

        setContentView(contentView);

        bindListeners();
    }

    public final void bindListeners() {
        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }

    public CheckBox blackFrameCb;

    private void onConfirmClick(View ignoredView) {
        int userInput = Integer.valueOf(delFrameEdit.getText().toString());

        // Values below 1, such as 0 or -3, show a decoded warning and keep the sheet open without
        // changing the activity.
        if (userInput < 1) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Both settings are written only after the check passes, so a rejected number also leaves
        // the black-frame flag unchanged.
        activity.setDelFrameRatio(userInput);
        activity.setBlackFrame(blackFrameCb.isChecked());
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }
}
