package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Wheel: a sector turns clockwise from twelve o'clock around the centre. */
public class ClipEffect12 extends ClipAnimation {
    public Path clipPath;
    public RectF bounds;

    public ClipEffect12(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
        bounds = new RectF();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float cx = width / 2;
        float cy = height / 2;
        float radius = (float) Math.hypot(cx, cy);
        if (ratio >= 1) {
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        } else {
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            clipPath.moveTo(cx, cy);
            clipPath.arcTo(bounds, -90, 360 * ratio);
            clipPath.close();
        }
        canvas.clipPath(clipPath);
    }
}
