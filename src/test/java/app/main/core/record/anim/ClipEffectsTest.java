package app.main.core.record.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;

import app.anim.clip.ClipAnimation;
import app.video.core.record.anim.ClipAnimator;

import com.cyrovia.md5.record.RecordPicActivity;
import com.cyrovia.md5.record.anim.EnterAnimLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The entrance animations: the part of a 200x100 layout each one reveals at a given progress. */
@RunWith(RobolectricTestRunner.class)
public class ClipEffectsTest {
    static final int W = 200, H = 100;

    /** A canvas on a real bitmap that keeps the paths it is clipped to. */
    static class ClipCanvas extends Canvas {
        final List<Path> clips = new ArrayList<>();

        ClipCanvas() {
            super(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean clipPath(Path path) {
            clips.add(new Path(path));
            return super.clipPath(path);
        }

        @Override
        public boolean clipPath(Path path, Region.Op op) {
            clips.add(new Path(path));
            return super.clipPath(path, op);
        }

        /** Share of the layout's 10x10 px cells whose centre lies in the clip. */
        float revealed() {
            Region region = new Region();
            region.setPath(clips.get(clips.size() - 1), new Region(0, 0, W, H));
            int in = 0;
            for (int x = 5; x < W; x += 10) {
                for (int y = 5; y < H; y += 10) {
                    if (region.contains(x, y)) in++;
                }
            }
            return in / (float) (W / 10 * H / 10);
        }
    }

    static EnterAnimLayout layout() {
        EnterAnimLayout layout = new EnterAnimLayout(RuntimeEnvironment.getApplication(), null);
        layout.layout(0, 0, W, H);
        return layout;
    }

    static float revealedAt(ClipAnimation anim, float progress) {
        ClipCanvas canvas = new ClipCanvas();
        anim.drawFrame(canvas, progress);
        return canvas.revealed();
    }

    @Test
    public void everyEffectRevealsNothingThenAPartThenAll() {
        List<ClipAnimation> anims = new ArrayList<>();
        for (int i = 0; i <= 17; i++) {
            anims.add(RecordPicActivity.getAnim(i, layout()));
        }
        anims.add(new ClipAnimator(layout()));
        for (ClipAnimation anim : anims) {
            String name = anim.getClass().getSimpleName();
            anim.start(1000);
            assertEquals(name, 0f, revealedAt(anim, 0f), 0f);
            float half = revealedAt(anim, 0.5f);
            assertTrue(name + " " + half, half > 0.1f && half < 0.9f);
            assertEquals(name, 1f, revealedAt(anim, 1f), 0f);
        }
    }

    @Test
    public void progressGrowsTheWipeAndTheBoxFromTheirOrigin() {
        assertEquals(0.3f, revealedAt(new ClipEffect0(layout()), 0.3f), 0.001f);
        assertEquals(0.36f, revealedAt(new ClipEffect4(layout()), 0.6f), 0.001f);
        assertEquals(0.25f, revealedAt(new ClipEffect12(layout()), 0.25f), 0.03f);
    }

    @Test
    public void theLayoutRunsTheEffectToTheEndAndReportsIt() throws Exception {
        EnterAnimLayout layout = layout();
        boolean[] ended = {false};
        layout.setOnEndListener(() -> ended[0] = true);
        ClipAnimation anim = RecordPicActivity.getAnim(4, layout);
        anim.start(500);
        assertSame(anim, layout.anim);
        assertTrue(layout.animRunning);

        ClipCanvas canvas = new ClipCanvas();
        layout.draw(canvas);
        assertFalse(ended[0]);
        assertTrue(canvas.revealed() < 1f);

        Thread.sleep(600);
        canvas = new ClipCanvas();
        layout.draw(canvas);
        assertEquals(1f, canvas.revealed(), 0f);
        assertTrue(ended[0]);
        assertFalse(layout.animRunning);
    }
}
