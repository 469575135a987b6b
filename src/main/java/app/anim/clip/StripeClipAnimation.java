/*
 * Reveals a canvas as horizontal bands growing in from the right edge, each band starting later
 * than the one above; update sets the timing fields that clip reads, so it must run before clip.
 */
package app.anim.clip;

import app.core.StringDecoder;

import android.graphics.Canvas;
import android.graphics.Path;

import com.cyrovia.md5.record.anim.EnterAnimLayout;

public class StripeClipAnimation extends ClipAnimation {
    public static final String tag = StringDecoder.decode(new byte[] {}, new byte[] {});

    public float stripCount;
    public float stripOffset;
    public float span;
    public Path clipPath;

    public StripeClipAnimation(EnterAnimLayout enterAnimLayout) {
        super(enterAnimLayout);
        stripCount = 5;
        stripOffset = 200;
        clipPath = new Path();
    }

    @Override
    public void clip(Canvas canvas, float ratio) {
        clipPath.reset();
        clipPath.addRect(
                width - ((elapsed * ratio - 0 * stripOffset) / span) * width, (height / stripCount) * 0,
                width, (height / stripCount) * 0 + height / stripCount, Path.Direction.CW);
        // Band 0 is added above; band i spans height/stripCount rows and its left edge trails by
        // i*stripOffset, e.g. elapsed 800 gives offset 100 and span 400, so at ratio 0.5 band 0
        // covers the full width and band 4 none.
        for (int i = 1; i < stripCount; i++) {
            clipPath.addRect(
                    width - ((elapsed * ratio - i * stripOffset) / span) * width, (height / stripCount) * i,
                    width, (height / stripCount) * i + height / stripCount, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
        canvas.save();
    }

    @Override
    public void update(long elapsed) {
        this.elapsed = elapsed;
        this.stripOffset = elapsed / 8.0F;
        // With five bands span works out to half of elapsed.
        this.span = elapsed - (stripCount - 1) * stripOffset;
        invalidate();
    }
}
