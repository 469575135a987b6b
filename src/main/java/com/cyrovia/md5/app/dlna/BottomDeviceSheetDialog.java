/*
 * Bottom-sheet dialog that inflates its own layout and uses the child fragment manager to put a
 * new DeviceFragment into that layout's container, so the device list shows inside the sheet.
 * onCreateView runs initBehavior, then the fragment transaction, then initViews, and the two hooks
 * have empty bodies.
 */
package com.cyrovia.md5.app.dlna;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;

public class BottomDeviceSheetDialog extends BottomSheetDialogFragment {

    public final void addDeviceFragment(View parent) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new DeviceFragment())
                .commit();
    }

    public final void initViews(View parent) {
    }

    public final void initBehavior() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View parent = inflater.inflate(R.layout.dialog_fragment_device,container,false);
        initBehavior();
        addDeviceFragment(parent);
        initViews(parent);
        return parent;
    }
}
