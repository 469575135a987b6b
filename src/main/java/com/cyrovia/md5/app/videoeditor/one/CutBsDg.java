/*
 * A bottom sheet with one text field for the activity's cut duration. It opens showing the current
 * value, and on confirm it parses the text as a float and stores it in OneActivity. Text that does
 * not parse keeps the sheet open and shows the parser's message as a toast.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.util.ToastUtils;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;

public class CutBsDg extends BottomSheetDialog {
    public final View contentView;
    public final EditText cutDurEdit;
    public OneActivity activity;

    public CutBsDg(@NonNull Context context) {
        super(context);

        if (context instanceof OneActivity) {
            this.activity = (OneActivity) context;
        }

        contentView = getLayoutInflater().inflate(R.layout.dialog_one_cut, null);

        cutDurEdit = contentView.findViewById(R.id.radioEt);
        cutDurEdit.setText("" + activity.getCutDur());
        // Puts the cursor after the prefilled value, so typing appends to it.
        cutDurEdit.setSelection(cutDurEdit.getText().length());

        setContentView(contentView);

        bindListeners();
    }

    public final void bindListeners() {
        contentView.findViewById(R.id.bt_ok).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClick);
    }

    private void onConfirmClick(View ignoredView) {
        String cutDur = cutDurEdit.getText().toString();
        try {
            // Float.valueOf trims surrounding whitespace and accepts forms such as "2", "2.5" or
            // "1e1". Any value that parses is stored, including 0 or a negative number.
            activity.setCutDur(Float.valueOf(cutDur));
        } catch (NumberFormatException e) {
            ToastUtils.showShort(e.getMessage());
            // Returning before dismiss leaves the sheet open so the user can correct the text.
            return;
        }
        dismiss();
    }

    private void onCancelClick(View ignoredView) {
        dismiss();
    }
}
