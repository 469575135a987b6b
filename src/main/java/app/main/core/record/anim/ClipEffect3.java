package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Wipe from the bottom edge up. */
public class ClipEffect3 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect3(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(0, height * (1 - ratio), width, height, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
