package com.cyrovia.md5.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.core.StringDecoder;
import app.screen.SweepAnimator;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Timer;

/** Recording a video with the sweep light: the setting screen, its settings dialog and the recorder screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoJobTest {
    static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File video(File dir) throws Exception {
        return TestMedia.make(dir, "v.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-pix_fmt", "yuv420p");
    }

    static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickedVideoStartsTheRecorderWhichGetsNoPathUnderTheSharedHiddenKey() throws Exception {
        InstalledApp.install();
        File video = video(tmp.getRoot());
        RecordVideoIntroActivity intro = Robolectric.buildActivity(RecordVideoIntroActivity.class).setup().get();
        // the default selections: bit rate 6000, frame rate 30
        assertEquals("6000", intro.bitRateSpinner.getSelectedItem());
        assertEquals("30", intro.frameRateSpinner.getSelectedItem());

        // first start: the intro dialog; "later" opens the video picker
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        IntentForResult picker = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        File notMedia = tmp.newFile("notes.txt"); // the probe reads nothing from it: the path is shown, no details
        shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notMedia)));
        assertEquals(notMedia.getPath(), intro.fileTv.getText().toString());
        shadowOf(intro).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        assertEquals(video.getPath(), intro.videoPath);
        assertEquals(video.getPath(), intro.fileTv.getText().toString());
        assertNull(intro.duration); // the stream type it looks for is hidden
        assertEquals(View.VISIBLE, intro.goBtn.getVisibility());

        // VIP (TokenCache is always enabled): the recorder screen is started for a result
        intro.goBtn.performClick();
        IntentForResult start = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(16, start.requestCode);
        Intent intent = start.intent;
        assertEquals(RecordVideoActivity.class.getName(), intent.getComponent().getClassName());
        // all extras share the hidden key: the sweep settings bundle, put last, leaves its alpha there
        Bundle settings = new SweepAnimator(intro).loadSettings();
        assertEquals(1, settings.size());
        assertEquals(255, intent.getIntExtra(HIDDEN, 0));
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, intent).setup().get();
        assertNull(recorder.videoPath);
        assertTrue(recorder.isFinishing());
        shadowOf(intro).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());

        // the sweep light on the recorder's layout: the video size needs the hidden "has video" answer and
        // stays 0x0, so the frame fitted into the 400x300 root is a 0-wide column of full height, centred
        FrameLayout root = recorder.findViewById(R.id.root);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 300);
        Timer timer = new Timer();
        new SweepAnimator(recorder).startAnimation(video.getPath(), timer, settings);
        FrameLayout frame = recorder.findViewById(R.id.frame);
        assertEquals(0, frame.getLayoutParams().width);
        assertEquals(300, frame.getLayoutParams().height);
        assertEquals(200f, frame.getX(), 0f);
        ImageView light = recorder.findViewById(R.id.topIv);
        assertEquals(255, light.getLayoutParams().height); // the height is read under the same hidden key
        assertEquals(255, light.getImageAlpha());
        timer.cancel(); // its frames would otherwise reach the next test's main looper
    }

    @Test
    public void sweepSettingsKeepAnAlphaOnlyWithin0To255() {
        RecordVideoIntroActivity intro = Robolectric.buildActivity(RecordVideoIntroActivity.class).setup().get();
        new SweepAnimator(intro).showSettingsDialog();
        AlertDialog dialog = latestDialog();
        ((RadioButton) dialog.findViewById(R.id.rightBtmpRb)).setChecked(true);
        RadioGroup colors = dialog.findViewById(R.id.colorGroup);
        ((RadioButton) colors.getChildAt(2)).setChecked(true);
        EditText alpha = dialog.findViewById(R.id.alphaEt);

        alpha.setText("300");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // every value goes under the one hidden key: the last one stored is the colour index
        assertEquals(2, intro.getPreferences(0).getAll().get(HIDDEN));

        alpha.setText("128");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(128, intro.getPreferences(0).getAll().get(HIDDEN));

        alpha.setText(""); // a cleared field: the values before it are stored, the alpha is not
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, intro.getPreferences(0).getAll().get(HIDDEN));
    }
}
