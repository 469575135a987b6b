package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Diamond: a rhombus grows from the centre until its edges pass the corners. */
public class ClipEffect5 extends ClipAnimation {
    public Path clipPath;

    public ClipEffect5(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float cx = width / 2;
        float cy = height / 2;
        clipPath.moveTo(cx, cy - height * ratio);
        clipPath.lineTo(cx + width * ratio, cy);
        clipPath.lineTo(cx, cy + height * ratio);
        clipPath.lineTo(cx - width * ratio, cy);
        clipPath.close();
        canvas.clipPath(clipPath);
    }
}
