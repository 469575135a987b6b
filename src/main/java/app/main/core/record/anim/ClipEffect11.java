package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Plus: a cross grows from the centre until its bars cover the whole area. */
public class ClipEffect11 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect11(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float cx = width / 2;
        float cy = height / 2;
        clipPath.addRect(cx - width * ratio / 2, cy - height * ratio, cx + width * ratio / 2, cy + height * ratio, Path.Direction.CW);
        clipPath.addRect(cx - width * ratio, cy - height * ratio / 2, cx + width * ratio, cy + height * ratio / 2, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
