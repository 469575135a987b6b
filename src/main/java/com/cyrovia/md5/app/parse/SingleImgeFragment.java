/*
 * Shows one image full-screen as a dialog: a path from the arguments is loaded with Glide into a
 * PhotoView, any tap dismisses it, and onResume stretches the window to match its parent.
 */
package com.cyrovia.md5.app.parse;

import com.bumptech.glide.Glide;
import app.core.StringDecoder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * 显示图片
 */

public class SingleImgeFragment extends DialogFragment {
    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public View rootView;


    private void onPhotoTapped(View view, float x, float y) {
        dismiss();
    }

    private void onViewTapped(View view, float x, float y) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_single_imge, container, false);
        // Without arguments or with an empty path, no image is loaded and no tap listeners are
        // set.
        if (getArguments() != null) {

            String path = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!TextUtils.isEmpty(path)) {
                PhotoView photoView = (PhotoView) rootView.findViewById(R.id.img);
                // Taps on the photo and taps on the view area outside it both dismiss the dialog.
                photoView.setOnPhotoTapListener((view, percentX, percentY) -> onPhotoTapped(view, percentX, percentY));
                photoView.setOnViewTapListener((view, x, y) -> onViewTapped(view, x, y));
                Glide.with(APP.context)
                        .load(path)
                        .skipMemoryCache(false)
                        .into(photoView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // The window size is set to match parent on each resume, before super.onResume.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

}
