package com.cyrovia.md5.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 纵向列表的分隔线：条目之间留出间距，并在间距中画一条线
 */
public class LinearItemDecoration extends RecyclerView.ItemDecoration {
    private final float offset;
    private final boolean includeLastDivider;
    private final Paint paint = new Paint();

    private LinearItemDecoration(Builder builder) {
        this.offset = builder.offset;
        this.includeLastDivider = builder.includeLastDivider;
        paint.setColor(builder.color);
        paint.setStrokeWidth(builder.size);
    }

    private boolean isLast(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (includeLastDivider || !isLast(view, parent)) {
            outRect.bottom = (int) offset;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!includeLastDivider && isLast(child, parent)) {
                continue;
            }
            float y = child.getBottom() + offset / 2;
            c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private float offset;
        private float size = 1;
        private int color;
        private boolean includeLastDivider = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOffset(float offset) {
            this.offset = offset;
            return this;
        }

        public Builder setOffsetRes(@DimenRes int offsetRes) {
            this.offset = context.getResources().getDimension(offsetRes);
            return this;
        }

        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setIncludeLastDivider(boolean includeLastDivider) {
            this.includeLastDivider = includeLastDivider;
            return this;
        }

        public LinearItemDecoration build() {
            return new LinearItemDecoration(this);
        }
    }
}
