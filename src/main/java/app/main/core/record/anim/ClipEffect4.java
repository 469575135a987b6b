package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Box out: a rectangle grows from the centre. */
public class ClipEffect4 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect4(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(width * (1 - ratio) / 2, height * (1 - ratio) / 2,
                width * (1 + ratio) / 2, height * (1 + ratio) / 2, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
