package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Wipe from the right edge to the left. */
public class ClipEffect2 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect2(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(width * (1 - ratio), 0, width, height, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
