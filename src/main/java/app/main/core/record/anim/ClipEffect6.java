package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Vertical blinds: every strip opens from its left edge. */
public class ClipEffect6 extends ClipAnimation {
    public Path clipPath;
    public int stripCount = 8;

    public ClipEffect6(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float stripWidth = width / stripCount;
        for (int i = 0; i < stripCount; i++) {
            clipPath.addRect(i * stripWidth, 0, i * stripWidth + stripWidth * ratio, height, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
    }
}
