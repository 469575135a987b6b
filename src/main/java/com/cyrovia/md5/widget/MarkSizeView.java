package com.cyrovia.md5.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 选区覆盖层：在画面上按下并拖动，拉出一个矩形选区；选区以外盖上遮罩色。
 * 抬起时把选区交给监听器（太小的拖动算作点击），触摸被取消时通知取消。
 */
public class MarkSizeView extends View {

    public interface MarkListener {
        void onClick();

        void onPathSelected(GraphicPath path);

        void onRectSelected(Rect rect);

        void onCancel();
    }

    /** 手绘选区的路径（监听器回调的参数类型） */
    public static class GraphicPath {
    }

    private final Rect markedRect = new Rect();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final int touchSlop;
    private MarkListener listener;
    private int unmarkedColor = 0x80000000;
    private int downX;
    private int downY;

    public MarkSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setmOnClickListener(MarkListener listener) {
        this.listener = listener;
    }

    public void setUnmarkedColor(int color) {
        unmarkedColor = color;
        invalidate();
    }

    /** 清除选区 */
    public void reset() {
        markedRect.setEmpty();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                markedRect.set(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                markedRect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                break;
            case MotionEvent.ACTION_UP:
                markedRect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                if (listener != null) {
                    if (markedRect.width() <= touchSlop || markedRect.height() <= touchSlop) {
                        markedRect.setEmpty();
                        listener.onClick();
                    } else {
                        listener.onRectSelected(new Rect(markedRect));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                markedRect.setEmpty();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPaint.setColor(unmarkedColor);
        int w = getWidth();
        int h = getHeight();
        if (markedRect.isEmpty()) {
            canvas.drawRect(0, 0, w, h, maskPaint);
            return;
        }
        canvas.drawRect(0, 0, w, markedRect.top, maskPaint);
        canvas.drawRect(0, markedRect.bottom, w, h, maskPaint);
        canvas.drawRect(0, markedRect.top, markedRect.left, markedRect.bottom, maskPaint);
        canvas.drawRect(markedRect.right, markedRect.top, w, markedRect.bottom, maskPaint);
        canvas.drawRect(markedRect, borderPaint);
    }
}
