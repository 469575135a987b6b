/*
 * Clips a canvas to a centred oval whose size follows the animation ratio, reusing one Path and
 * one RectF for every frame.
 */
package app.anim.clip;

import app.core.StringDecoder;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

public class CircleClipAnimation extends ClipAnimation {
    public static final String tag = StringDecoder.decode(new byte[] {}, new byte[] {});

    public Path clipPath;
    public RectF bounds;

    public CircleClipAnimation(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
        bounds = new RectF();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        // Scaling by √2 puts the view's corners exactly on the oval at ratio 1, so the whole view
        // shows; e.g. width 100, ratio 0.5 gives r≈0.707, left (int)(100*0.293/2)=14 and right 85.
        double r = ratio * Math.sqrt(2);
        bounds.set(
                (int) (width * (1 - r) / 2),
                (int) (height * (1 - r) / 2),
                (int) (width * (1 + r) / 2),
                (int) (height * (1 + r) / 2));
        clipPath.addOval(bounds, Path.Direction.CCW);
        clipPath.close();
        canvas.clipPath(clipPath, Region.Op.REPLACE);
        canvas.save();
    }
}
