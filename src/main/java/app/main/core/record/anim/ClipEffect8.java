package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Horizontal blinds: every strip opens from its top edge. */
public class ClipEffect8 extends ClipAnimation {
    public Path clipPath;
    public int stripCount = 8;

    public ClipEffect8(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float stripHeight = height / stripCount;
        for (int i = 0; i < stripCount; i++) {
            clipPath.addRect(0, i * stripHeight, width, i * stripHeight + stripHeight * ratio, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
    }
}
