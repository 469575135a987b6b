package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Wipe from the top edge down. */
public class ClipEffect1 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect1(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(0, 0, width, height * ratio, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
