/*
 * FrameLayout that draws a ClipAnimation frame and then its children while a run flag is set.
 * dispatchDraw turns the time since startTime into progress over the animation's duration and
 * keeps invalidating until progress reaches 1. At that point it notifies the end listener and
 * clears the flag. Callers set the animation, the start time and the run flag, and a down touch
 * during a run stops it early.
 */
package com.cyrovia.md5.record.anim;

import app.anim.clip.ClipAnimation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cyrovia.md5.R;

public class EnterAnimLayout extends FrameLayout {

    public long startTime = 0;
	public ClipAnimation anim;
    public boolean animRunning = false;
    public boolean animEnabled=true;

    public EnterAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable sets animEnabled. The two-argument constructor defaults it to
        // true, the three-argument one to false.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.R);
        animEnabled = typedArray.getBoolean(0,true);
        typedArray.recycle();
        init();
    }

    public EnterAnimLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.R);
        animEnabled = typedArray.getBoolean(0,false);
        typedArray.recycle();
        init();
    }

    public void init(){
	}

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
    	// Disabled and idle draws nothing, so the children stay hidden. Running draws an animation
    	// frame whatever the enabled flag is. Enabled and idle draws normally.
    	if(!animEnabled||animRunning){
    		if(!animEnabled&&!animRunning){
    			return;
            }
    		// For example, a 500 ms duration with 250 ms elapsed gives 0.5. At 600 ms it gives
    		// 1.2, which is clamped to 1.
    		float interpolatedTime = (System.currentTimeMillis() - startTime)
                    / (float) anim.duration;

	        if (interpolatedTime > 1.0f) {
	            interpolatedTime = 1.0f;
	        }
	        anim.drawFrame(canvas, interpolatedTime);// 刷新
	        super.dispatchDraw(canvas);
	        if (interpolatedTime < 1.0f) {
	            invalidate();
	        } else {
				// Progress of 1 fires the listener, clears the run flag and sets enabled, so later
				// draws take the normal branch.
				if (endListener != null) {
					endListener.onEnd();
				}
				animRunning = false;
                animEnabled=true;
	        }
		}else {
			super.dispatchDraw(canvas);
		}
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAnim(ClipAnimation anim){
    	this.anim=anim;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children. The end listener is not called, and
        // the next draw follows the idle branch for the current enabled flag.
        if (MotionEvent.ACTION_DOWN == ev.getAction() && animRunning) {// 正在动画，并且按下时，立即停止响应事件
            animRunning = false;

            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 设置动画是否正在运行
     *
     * @param mIsAnimaionRun
     */
    public void  setmIsAnimaionRun(boolean mIsAnimaionRun) {
    	this.animRunning = mIsAnimaionRun;
    }

    public OnEndListener endListener;

    public static  interface OnEndListener{
    	void onEnd();
	}

	public void setOnEndListener(OnEndListener endListener) {
		this.endListener = endListener;
	}
}
