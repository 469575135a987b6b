/*
 * RecyclerView item decoration that reads the column count from the layout manager. getSpanCount
 * handles GridLayoutManager and StaggeredGridLayoutManager. onDraw calls drawHorizontal and then
 * drawVertical with the same canvas and parent.
 */
package com.pellarex.baselib.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    public final int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        getSpanCount(parent);
        parent.getAdapter().getItemCount();
        ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        throw new NullPointerException();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Horizontal lines are drawn before vertical ones, so vertical lines paint over them where
        // they cross.
        drawHorizontal(c, parent);
        drawVertical(c, parent);
    }

    public final void drawHorizontal(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        if (childCount > 0) {
            throw new NullPointerException();
        }
    }

    public final void drawVertical(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        if (childCount > 0) {
            throw new NullPointerException();
        }
    }
}
