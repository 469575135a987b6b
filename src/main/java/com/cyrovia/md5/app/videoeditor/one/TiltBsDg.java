/*
 * A bottom sheet that edits the host OneActivity's tilt value. The constructor fills the input
 * from getTiltV(), and OK writes a whole number from 1 to 360 back through setTiltV before
 * closing. The context must be a OneActivity, because the constructor calls the host before any
 * button is pressed.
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

public class TiltBsDg extends BottomSheetDialog {


    public OneActivity activity;

    public final View rootView;

    public final EditText tiltEditText;

    public TiltBsDg(@NonNull Context context) {
        super(context);
        if (context instanceof OneActivity) {
            activity = (OneActivity) context;
        }
        rootView = getLayoutInflater().inflate(R.layout.dialog_tilt, null);
        tiltEditText = (EditText) rootView.findViewById(R.id.radioEt);
        // Appending an empty string turns the host's tilt into text, and the next line puts the
        // cursor at its end.
        tiltEditText.setText(activity.getTiltV() + "");
        tiltEditText.setSelection(tiltEditText.getText().length());
        setContentView(rootView);

        bindListeners();
    }

    public final void bindListeners() {
        rootView.findViewById(R.id.bt_ok).setOnClickListener(this::onOkClicked);
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(this::onCancelClicked);
    }

    private void onOkClicked(View v) {
        String radioStr = tiltEditText.getText().toString();
        int unitTime;
        try {
            // Non-numeric or empty text becomes 0, so it takes the below-1 toast. For example
            // "abc" gives 0 and is rejected, "360" is accepted, and "361" is rejected by the upper
            // check.
            unitTime = Integer.valueOf(radioStr);
        } catch (NumberFormatException e) {
            unitTime = 0; // not a number: outside the range
        }
        if (unitTime < 1) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        } else if (unitTime > 360) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            return;
        }
        activity.setTiltV(unitTime);
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }
}
