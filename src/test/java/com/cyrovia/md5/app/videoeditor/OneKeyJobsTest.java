package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;
import com.cyrovia.md5.app.videoeditor.one.ScaleBsDg;
import com.cyrovia.md5.fragment.DownLzFrag;
import com.cyrovia.md5.record.EnterRecordActivity;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** One-key de-dup: the video, the option sheets, the run; and the older one-key screen it links to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpeg.class)
public class OneKeyJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OneActivity a;
    private File video;

    @Before
    public void setUp() throws Exception {
        InstalledApp.install();
        EditorJobs.record();
        video = EditorJobs.video(tmp.getRoot());
        FrameEditorJobsTest.size(video, 64, 64);
        // as the home screen starts it
        a = Robolectric.buildActivity(OneActivity.class, new Intent(RuntimeEnvironment.getApplication(), OneActivity.class)).setup().get();
        assertTrue(a.isFinishing()); // the signature check in force
        assertEquals(102, EditorJobs.answerPicker(a, video));
        assertEquals(Collections.singletonList(video.getPath()), new java.util.ArrayList<>(a.pathQueue));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** Checks the option and opens its settings sheet from the action of the snackbar it shows. */
    private Dialog sheet(CheckedTextView option) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // earlier snackbars are gone
        option.performClick();
        assertTrue(option.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog sheet, String value) {
        ((EditText) sheet.findViewById(R.id.radioEt)).setText(value);
        sheet.findViewById(R.id.bt_ok).performClick();
    }

    @Test
    public void optionSheetsKeepOnlyValuesInTheirRange() {
        Dialog cut = sheet(a.cutCheck);
        assertEquals("0.5", ((EditText) cut.findViewById(R.id.radioEt)).getText().toString());
        enter(cut, ""); // no number
        assertTrue(cut.isShowing());
        enter(cut, "0.3");
        assertEquals(0.3f, a.cutDuration, 0f);

        Dialog desc = sheet(a.playDescCheck);
        enter(desc, "1.2"); // slower play must be below 1
        assertTrue(desc.isShowing());
        enter(desc, "0.8");
        assertEquals(0.8f, a.playDescRatio, 0f);
        Dialog asc = sheet(a.playAscCheck);
        assertFalse(a.playDescCheck.isChecked()); // slower and faster exclude each other
        enter(asc, "0.9");
        assertTrue(asc.isShowing());
        enter(asc, "1.3");
        assertEquals(1.3f, a.playAscRatio, 0f);

        Dialog bright = sheet(a.brightCheck);
        ((SeekBar) bright.findViewById(R.id.seekBar)).setProgress(75);
        bright.findViewById(R.id.bt_ok).performClick();
        assertEquals(0.5f, a.brightRatio, 0f);

        Dialog noise = sheet(a.noiseCheck);
        ((SeekBar) noise.findViewById(R.id.seekBar)).setProgress(40);
        noise.findViewById(R.id.bt_ok).performClick();
        assertEquals(40, a.noiseRatio);

        Dialog drop = sheet(a.delFrameCheck);
        enter(drop, "0");
        assertTrue(drop.isShowing());
        ((CheckBox) drop.findViewById(R.id.blackCb)).setChecked(true);
        enter(drop, "5");
        assertEquals(5, a.delFrameRatio);
        assertTrue(a.blackFrame);

        Dialog tilt = sheet(a.tiltCheck);
        enter(tilt, ""); // no number: out of range
        assertTrue(tilt.isShowing());
        enter(tilt, "361");
        assertTrue(tilt.isShowing());
        enter(tilt, "10");
        assertEquals(10, a.tiltValue);

        Dialog frame = sheet(a.kuangCheck);
        enter(frame, "1");
        assertTrue(frame.isShowing());
        enter(frame, "0.8");
        assertEquals(0.8f, a.kuangRatio, 0f);
    }

    @Test
    public void zoomAndOverlaySheetsCannotOpen() {
        // the zoom settings and the video path go to the sheet under the same hidden key: the path is left
        a.dyScaleCheck.performClick();
        assertThrows(ClassCastException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        ScaleBsDg zoom = (ScaleBsDg) a.getSupportFragmentManager().findFragmentByTag(HIDDEN);
        // the point picker answers with empty coordinates when no point was tapped
        zoom.onActivityResult(203, Activity.RESULT_OK, new Intent().putExtra(HIDDEN, ""));

        // no overlay materials yet: the option is taken back and their download page opens, which sizes
        // itself with the window service (hidden name, null)
        a.overlayCheck.performClick();
        assertFalse(a.overlayCheck.isChecked());
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(HIDDEN) instanceof DownLzFrag);
    }

    @Test
    public void runStopsProbingTheBackgroundPicture() throws Exception {
        File picture = TestMedia.make(tmp.getRoot(), "bg.png", "-f", "lavfi", "-i", "color=c=red:s=40x80", "-frames:v", "1");
        a.findViewById(R.id.topRl).performClick();
        IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectPicActivity.class.getName(), choose.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra(HIDDEN, picture.getPath()));
        for (int i = 0; i < 500 && a.videoPath == null; i++) { // fetched through Glide in the background
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(a.videoPath).isFile());

        a.reverseCheck.performClick();
        EditorJobs.record();
        a.submitButton.performClick();
        EditorJobs.await();
        // the background is probed for a duration as if it were a video (its type test is hidden): none
        assertTrue(EditorJobs.errors.get(0) instanceof NullPointerException);
        assertTrue(a.pathQueue.isEmpty());
        assertTrue(ShadowFFmpeg.commands.isEmpty());
    }

    @Test
    public void olderOneKeyScreenOffersNoSource() {
        shadowOf(a).clickMenuItem(R.id.action_old_one);
        Intent older = shadowOf(a).getNextStartedActivity();
        OneKeyDoneActivity o = Robolectric.buildActivity(OneKeyDoneActivity.class, older).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, source.getListView().getAdapter().getCount()); // single or batch: hidden item names
        o.findViewById(R.id.saoguangTv).performClick();
        assertEquals(EnterRecordActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
    }
}
