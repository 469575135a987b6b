/**
 * Stand-in for PhotoView 2.x (not served): OnViewTapListener, told of any tap on the view,
 * with x and y in view pixels.
 */
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
