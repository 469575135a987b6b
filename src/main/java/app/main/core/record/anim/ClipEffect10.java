package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Split: a horizontal band opens from the centre to the top and bottom edges. */
public class ClipEffect10 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect10(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(0, height * (1 - ratio) / 2, width, height * (1 + ratio) / 2, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
