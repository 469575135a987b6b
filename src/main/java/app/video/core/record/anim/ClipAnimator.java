package app.video.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Light sweep for the neon template: a slanted edge moves from the left across the whole area. */
public class ClipAnimator extends ClipAnimation {
    public Path clipPath;

    public ClipAnimator(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float slant = height / 2;
        float edge = ratio * (width + slant) - slant;
        clipPath.moveTo(0, 0);
        clipPath.lineTo(edge + slant, 0);
        clipPath.lineTo(edge, height);
        clipPath.lineTo(0, height);
        clipPath.close();
        canvas.clipPath(clipPath);
    }
}
