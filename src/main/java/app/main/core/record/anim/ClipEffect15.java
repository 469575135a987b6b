package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Box in: the four edges close in on the centre. */
public class ClipEffect15 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect15(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(0, 0, width, height * ratio / 2, Path.Direction.CW);
        clipPath.addRect(0, height - height * ratio / 2, width, height, Path.Direction.CW);
        clipPath.addRect(0, 0, width * ratio / 2, height, Path.Direction.CW);
        clipPath.addRect(width - width * ratio / 2, 0, width, height, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
