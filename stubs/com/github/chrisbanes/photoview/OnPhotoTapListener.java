/**
 * Stand-in for PhotoView 2.x (not served): OnPhotoTapListener, told of a tap that falls on the
 * displayed image, with x and y as fractions (0..1) of the image's width and height.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
