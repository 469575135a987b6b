package com.cyrovia.md5.app.videoeditor.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import app.core.StringDecoder;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pick a point on a frame of the video, as the scale sheet (ScaleBsDg) opens it. */
@RunWith(RobolectricTestRunner.class)
public class SltPointActivityTest {
    private static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickAPoint() throws Exception {
        InstalledApp.install();
        // the sheet puts the frame's path and then a hidden text under the same hidden key
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SltPointActivity.class)
                .putExtra(HIDDEN, tmp.newFile("frame.png").getPath())
                .putExtra(HIDDEN, HIDDEN);
        SltPointActivity a = Robolectric.buildActivity(SltPointActivity.class, intent).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("", a.filePath);
        // no picture, so its size is 0 x 0: a touch is held inside it, at 0,0
        a.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertEquals("0", a.xEditText.getText().toString());
        assertEquals("0", a.yEditText.getText().toString());
        // x and y go back under the one hidden key: y is left
        a.yEditText.setText("7");
        a.findViewById(R.id.sureBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("7", shadowOf(a).getResultIntent().getStringExtra(HIDDEN));
    }
}
