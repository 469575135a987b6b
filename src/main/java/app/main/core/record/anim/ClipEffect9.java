package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Split: a vertical band opens from the centre to the left and right edges. */
public class ClipEffect9 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect9(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(width * (1 - ratio) / 2, 0, width * (1 + ratio) / 2, height, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
