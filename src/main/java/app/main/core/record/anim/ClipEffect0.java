package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Wipe from the left edge to the right. */
public class ClipEffect0 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect0(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(0, 0, width * ratio, height, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
