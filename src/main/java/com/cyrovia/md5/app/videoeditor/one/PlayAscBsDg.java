/*
 * A bottom sheet for the activity's play-asc ratio, using the dialog_play_desc layout with one
 * text field prefilled from OneActivity. Confirm parses the text as a float and stores it only
 * when it is above 1, for example 1.5. A value of 1 or less shows a decoded warning and keeps the
 * sheet open.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;

public class PlayAscBsDg extends BottomSheetDialog {
    public final View contentView;
    public final EditText playAscEdit;
    public OneActivity activity;

    public PlayAscBsDg(@NonNull Context context) {
        super(context);

        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }

        // Shares its layout with PlayDescBsDg; the two sheets differ in the value they read and
        // write and in the range they accept.
        contentView = getLayoutInflater().inflate(R.layout.dialog_play_desc, null);

        playAscEdit = contentView.findViewById(R.id.radioEt);
        playAscEdit.setText("" + activity.getPlayAscRatio());
        // Puts the cursor after the prefilled value, so typing appends to it.
        playAscEdit.setSelection(playAscEdit.getText().length());

        setContentView(contentView);

        bindListeners();
    }

    private void onConfirmClick(View ignoredView) {
        Float playAscRatio = Float.valueOf(playAscEdit.getText().toString());
        // The bound is exclusive: exactly 1 is rejected, as is every value below it.
        if (1 >= playAscRatio) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        activity.setPlayAscRatio(playAscRatio);
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }

    public final void bindListeners() {
        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }
}
