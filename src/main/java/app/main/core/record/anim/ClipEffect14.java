package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Diagonal wipe from the top-left corner to the bottom-right one. */
public class ClipEffect14 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect14(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.moveTo(0, 0);
        clipPath.lineTo(2 * width * ratio, 0);
        clipPath.lineTo(0, 2 * height * ratio);
        clipPath.close();
        canvas.clipPath(clipPath);
    }
}
