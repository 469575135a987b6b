package app.main.core.record.anim;

import android.graphics.Canvas;
import android.graphics.Path;

import app.anim.clip.ClipAnimation;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

import java.util.Random;

/** Random bars: horizontal bars appear one by one in a shuffled order. */
public class ClipEffect16 extends ClipAnimation {
    public Path clipPath;
    public int barCount = 16;
    public int[] order;

    public ClipEffect16(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        clipPath = new Path();
        order = new int[barCount];
        for (int i = 0; i < barCount; i++) {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = barCount - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        float barHeight = height / barCount;
        int shown = (int) (barCount * ratio);
        for (int i = 0; i < shown && i < barCount; i++) {
            clipPath.addRect(0, order[i] * barHeight, width, (order[i] + 1) * barHeight, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
    }
}
