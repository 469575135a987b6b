package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

/** Checkerboard: the even cells wipe open in the first half, the odd cells in the second. */
public class ClipEffect13 extends ClipAnimation {
    public Path clipPath;
    public int cellCount = 8;

    public ClipEffect13(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float cellWidth = width / cellCount;
        float cellHeight = height / cellCount;
        float evenPart = Math.min(1, ratio * 2);
        float oddPart = Math.max(0, ratio * 2 - 1);
        for (int row = 0; row < cellCount; row++) {
            for (int col = 0; col < cellCount; col++) {
                float part = (row + col) % 2 == 0 ? evenPart : oddPart;
                clipPath.addRect(col * cellWidth, row * cellHeight,
                        col * cellWidth + cellWidth * part, (row + 1) * cellHeight, Path.Direction.CW);
            }
        }
        canvas.clipPath(clipPath);
    }
}
