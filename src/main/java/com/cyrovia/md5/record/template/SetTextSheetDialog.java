/*
 * Bottom-sheet dialog that shows an EditText filled with text passed in its arguments and offers
 * confirm and cancel buttons. onCreateView inflates the layout, reads the arguments, then binds
 * the field and buttons in that order. Both buttons only dismiss the sheet.
 */
package com.cyrovia.md5.record.template;

import app.core.StringDecoder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;

public class SetTextSheetDialog extends BottomSheetDialogFragment {
    public EditText editText;
    public String initialText;
    /**
     * The key used to read the initial text from the arguments bundle, which readArguments decodes
     * again in place.
     */
    public static final String textArgKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    public final void onSureClicked() {
        dismiss();
    }

    public final void onCancelClicked() {
        dismiss();
    }

    /**
     * Leaves the field empty when the initial text is null or empty.
     */
    public final void bindEditText(View view) {
        this.editText = (EditText) view.findViewById(R.id.textEt);

        // If initial text exists, set it in the EditText
        if (!TextUtils.isEmpty(initialText)) {
            editText.setText(initialText);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_set_text, container, false);
        // Must run before bindEditText, which reads the initialText set here.
        readArguments();
        bindEditText(rootView);  // Bind EditText and set initial text
        bindButtons(rootView);   // Bind buttons (OK and cancel)
        return rootView;
    }
    public final void readArguments() {
        Bundle args = getArguments();
        // Expects the fragment to have an arguments bundle, which getArguments returns.
        initialText = args.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
    public final void bindButtons(View rootView) {
        rootView.findViewById(R.id.sureTv).setOnClickListener(v -> onSureClicked());
        rootView.findViewById(R.id.cancelTv).setOnClickListener(v -> onCancelClicked());
    }

}
