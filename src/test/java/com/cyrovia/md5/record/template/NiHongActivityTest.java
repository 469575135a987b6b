package com.cyrovia.md5.record.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;

import app.core.StringDecoder;
import app.screen.ScreenRecorder;
import app.video.core.record.anim.ClipAnimator;

import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.record.FontSetActivity;
import com.cyrovia.md5.record.StyleEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Neon text template: the chosen style on the text, the recording trigger and the text's entrance. */
@RunWith(RobolectricTestRunner.class)
public class NiHongActivityTest {
    static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    static void touch(Activity screen, long down, long at, int action) {
        screen.onTouchEvent(MotionEvent.obtain(down, at, action, 10, 10, 0));
    }

    @Test
    public void styleReachesTheNeonTextWhichFadesInLetterByLetter() {
        InstalledApp.install();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), NiHongActivity.class);
        NiHongActivity neon = Robolectric.buildActivity(NiHongActivity.class, launch).setup().get();
        assertTrue(neon.isFinishing()); // BaseActivity's signature check, after the screen was set up
        assertNotNull(neon.fadeTextView);

        StyleEntity style = new StyleEntity("Neon", "#00FFFF", 60, true);
        neon.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra(HIDDEN, style));
        assertEquals("Neon", neon.fadeTextView.getText().toString());
        assertEquals(Color.CYAN, neon.fadeTextView.getCurrentTextColor());
        assertEquals(60f, neon.fadeTextView.getTextSize(), 0f);
        neon.openFontSetting();
        assertEquals(123, shadowOf(neon).getNextStartedActivityForResult().requestCode);
        Intent font = shadowOf(neon).getNextStartedActivity();
        assertEquals(FontSetActivity.class.getName(), font.getComponent().getClassName());
        assertSame(style, font.getSerializableExtra(HIDDEN));

        // a double tap starts recording: no capture service under the hidden name, so nothing is asked
        long t = SystemClock.uptimeMillis();
        touch(neon, t, t, MotionEvent.ACTION_DOWN);
        touch(neon, t, t + 50, MotionEvent.ACTION_UP);
        touch(neon, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        assertSame(ScreenRecorder.getInstance(), neon.recorder);
        assertNull(shadowOf(neon).getNextStartedActivity());

        // what the capture consent runs: the text's entrance
        neon.startAnimation();
        assertTrue(neon.animLayout.anim instanceof ClipAnimator);
        assertEquals(1500, neon.animLayout.anim.duration);
        neon.fadeTextView.animator.setCurrentPlayTime(375); // 1.5 letters of 250 ms
        Spanned text = (Spanned) neon.fadeTextView.getText();
        assertEquals(0, text.getSpans(0, 1, ForegroundColorSpan.class).length);
        int second = text.getSpans(1, 2, ForegroundColorSpan.class)[0].getForegroundColor();
        assertEquals(Color.CYAN & 0xFFFFFF, second & 0xFFFFFF);
        assertEquals(127, Color.alpha(second), 1);
        assertEquals(0, Color.alpha(text.getSpans(3, 4, ForegroundColorSpan.class)[0].getForegroundColor()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, ((Spanned) neon.fadeTextView.getText()).getSpans(0, 4, ForegroundColorSpan.class).length);
    }
}
