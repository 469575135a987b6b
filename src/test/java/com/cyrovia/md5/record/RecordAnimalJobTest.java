package com.cyrovia.md5.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.StringDecoder;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Animated texts: the text list, font settings, alignment style and the recording screen they feed. */
@RunWith(RobolectricTestRunner.class)
public class RecordAnimalJobTest {
    static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedTextStopsAtItsHiddenDefaultColour() {
        RecordAnimalSetActivity set = Robolectric.buildActivity(RecordAnimalSetActivity.class).setup().get();
        set.inputText.setText("Hello");
        set.findViewById(R.id.addBtn).performClick();
        StyleEntity added = set.items.get(0);
        assertEquals("Hello", added.getTitle());
        assertEquals((int) set.inputText.getTextSize(), added.getFontSize());
        assertEquals("", set.inputText.getText().toString());
        // its default colour is a hidden string: showing the row stops at parsing it
        assertThrows(StringIndexOutOfBoundsException.class, RecordAnimalJobTest::idle);
    }

    @Test
    public void fontScreenReturnsTheEditedStyle() {
        StyleEntity style = new StyleEntity("Hi", "#00FF00", 30, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontSetActivity.class).putExtra(HIDDEN, style);
        FontSetActivity font = Robolectric.buildActivity(FontSetActivity.class, intent).setup().get();
        assertEquals("Hi", font.demoText.getText().toString());
        assertEquals(Color.GREEN, font.demoText.getCurrentTextColor());
        assertEquals(30f, font.demoText.getTextSize(), 0f);

        font.findViewById(R.id.addSizeBtn).performClick();
        font.findViewById(R.id.addSizeBtn).performClick();
        font.findViewById(R.id.reduceSizeBtn).performClick();
        assertEquals(32f, font.demoText.getTextSize(), 0f);
        font.boldCheckBox.setChecked(true);
        font.letterSpaceSeekBar.setProgress(50);
        assertEquals(0.5f, font.demoText.getLetterSpacing(), 0f);
        font.demoText.setText("Hi there");

        font.onBackPressed();
        StyleEntity result = (StyleEntity) shadowOf(font).getResultIntent().getSerializableExtra(HIDDEN);
        assertEquals(Activity.RESULT_OK, shadowOf(font).getResultCode());
        assertEquals("Hi there", result.getTitle());
        assertEquals(32, result.getFontSize());
        assertEquals("#00FF00", result.getFontColor());
        assertTrue(result.isBold());
        assertEquals(0.5f, result.getLetterSpace(), 0f);
    }

    @Test
    public void rightAlignmentAndTheTextStyleReachTheRecordingScreen() {
        StyleActivity style = Robolectric.buildActivity(StyleActivity.class).setup().get();
        assertEquals(View.GONE, style.hintView.getVisibility()); // centred by default
        style.<android.widget.RadioButton>findViewById(R.id.rightRb).setChecked(true);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) style.previewView.getLayoutParams();
        assertEquals(20, params.rightMargin);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.rightToRight);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.leftToLeft);
        assertEquals(View.VISIBLE, style.valueEdit.getVisibility());
        shadowOf(style).clickMenuItem(R.id.action_done);
        assertTrue(style.isFinishing());

        // the recording screen as "go" starts it: both flags, then the texts (styled on the font screen)
        ArrayList<StyleEntity> texts = new ArrayList<>();
        texts.add(new StyleEntity("Hello", "#FF0000", 48, true));
        Intent intent = new Intent(style, RecordAnimalActivity.class)
                .putExtra(HIDDEN, true).putExtra(HIDDEN, true).putExtra(HIDDEN, texts);
        RecordAnimalActivity screen = Robolectric.buildActivity(RecordAnimalActivity.class, intent).setup().get();
        assertTrue(screen.autoPlay);
        assertNull(shadowOf(screen).getNextStartedActivity()); // no capture service under the hidden name
        // had the user agreed to the capture: the save dialog's OK stops at the missing projection service
        screen.onActivityResult(11, Activity.RESULT_OK, new Intent());
        idle();
        View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        NullPointerException e = assertThrows(NullPointerException.class, () -> {
            ok.performClick();
            idle();
        });
        assertEquals("initProjection", e.getStackTrace()[0].getMethodName());
        // in manual mode (its flag shares the hidden key, so it is set here) the volume key waits for the recorder
        screen.autoPlay = false;
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0, screen.styleIndex);

        assertEquals(Gravity.RIGHT, screen.textGravity);
        // alignment and margin are stored under the same hidden key: the margin reads the gravity value
        assertEquals(Gravity.RIGHT, screen.textMargin);
        TextView shown = screen.addStyleView();
        assertEquals("Hello", shown.getText().toString());
        assertEquals(Color.RED, shown.getCurrentTextColor());
        assertEquals(48f, shown.getTextSize(), 0f);
        assertEquals(Typeface.BOLD, shown.getTypeface().getStyle());
        assertEquals(Gravity.RIGHT, shown.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) shown.getLayoutParams()).rightMargin);
    }
}
