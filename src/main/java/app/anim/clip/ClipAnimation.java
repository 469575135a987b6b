package app.anim.clip;

import android.graphics.Canvas;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/**
 * Base of the entrance animations of an {@link EnterAnimLayout}: while the layout runs the
 * animation it calls {@link #drawFrame} with the progress (0..1) before drawing its children,
 * and the subclass clips the canvas to the part that is revealed at that progress.
 */
public abstract class ClipAnimation {
    public EnterAnimLayout view;
    public float width;
    public float height;
    public long elapsed;
    public long duration;

    public ClipAnimation(EnterAnimLayout view) {
        this.view = view;
        this.width = view.getWidth();
        this.height = view.getHeight();
    }

    public abstract void clip(Canvas canvas, float ratio);

    public void update(long elapsed) {
        this.elapsed = elapsed;
        invalidate();
    }

    public void invalidate() {
        view.invalidate();
    }

    public void drawFrame(Canvas canvas, float ratio) {
        width = view.getWidth();
        height = view.getHeight();
        clip(canvas, ratio);
    }

    public void start(long duration) {
        this.duration = duration;
        view.setAnim(this);
        view.setStartTime(System.currentTimeMillis());
        view.setmIsAnimaionRun(true);
        update(duration);
    }
}
