package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.last;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.media.command.PathManager;
import app.util.LoadingDialog;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The editor list, random merge, audio/video split, video to GIF and to WebP on real videos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpeg.class)
public class EditorHubJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;  // 1 s, 64x64, with sound
    private static File video2; // 2 s, 64x64
    private static File wide;   // 1 s, 80x48

    @BeforeClass
    public static void makeMedia() throws Exception {
        File[] videos = FrameEditorJobsTest.makeVideos(tmp.getRoot());
        video = videos[0];
        video2 = videos[1];
        wide = videos[2];
    }

    @Before
    public void setUp() {
        InstalledApp.install();
        EditorJobs.record();
        FrameEditorJobsTest.size(video, video2, wide);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        LoadingDialog.dismissDialog();
    }

    /** Answers the multi-video picker; showing them in the grid needs the window service (hidden name, null). */
    private static void pickIntoGrid(Activity a, File... files) {
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        assertThrows(NullPointerException.class,
                () -> shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, FrameEditorJobsTest.picked(files)));
    }

    private static String inputs(String[] cmd, int... at) {
        StringBuilder s = new StringBuilder();
        for (int i : at) {
            s.append(cmd[i]).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void editorListTakesItsLayoutFromTheMissingNativeLibrary() {
        // as the home screen starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorEnterActivity.class);
        assertThrows(LinkageError.class, () -> Robolectric.buildActivity(EditorEnterActivity.class, intent).setup());
    }

    @Test
    public void randomMergeMakesDistinctOrders() throws Exception {
        RandomConnactActivity2 a = start(RandomConnactActivity2.class, R.string.random_merge);
        pickIntoGrid(a, video, video2, wide);
        assertEquals("3", a.countText.getText().toString());
        a.numberEdit.setText("9");
        assertEquals("6", a.numberEdit.getText().toString()); // at most 3! orders
        a.keepHeadFootCheck.setChecked(true);
        a.numberEdit.setText("2");
        assertEquals("1", a.numberEdit.getText().toString()); // only the middle one moves: 1! order
        a.numberEdit.setText("");
        a.handleBtn.performClick(); // no count: nothing runs
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        a.numberEdit.setText("1");

        a.handleBtn.performClick();
        EditorJobs.await();
        assertEquals(1, ShadowFFmpeg.commands.size());
        String[] kept = ShadowFFmpeg.commands.get(0);
        assertEquals(video + " " + video2 + " " + wide, inputs(kept, 2, 4, 6));
        assertEquals(a.outputPath, last(kept));

        EditorJobs.record();
        a.keepHeadFootCheck.setChecked(false);
        a.numberEdit.setText("6");
        a.handleBtn.performClick();
        EditorJobs.await();
        Set<String> orders = new HashSet<>();
        for (String[] cmd : ShadowFFmpeg.commands) {
            orders.add(inputs(cmd, 2, 4, 6));
        }
        assertEquals(6, orders.size());
        assertEquals(ShadowFFmpeg.codes.get(5), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
    }

    @Test
    public void olderRandomMergeNeedsOneSize() throws Exception {
        RandomConnactActivity2 a = start(RandomConnactActivity2.class, R.string.random_merge);
        a.oldBtn.performClick();
        Intent old = shadowOf(a).getNextStartedActivity();
        RandomConnactActivity b = Robolectric.buildActivity(RandomConnactActivity.class, old).setup().get();
        assertEquals(a.getString(R.string.random_merge), b.getTitle().toString());
        pickIntoGrid(b, video, video2);
        b.numberEdit.setText("");
        b.handle2Btn.performClick(); // no count: nothing runs
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        b.numberEdit.setText("2");
        b.handle2Btn.performClick(); // re-encoding merge
        EditorJobs.await();
        assertEquals(2, ShadowFFmpeg.commands.size());
        assertEquals(new HashSet<>(Arrays.asList(video + " " + video2, video2 + " " + video)), new HashSet<>(Arrays.asList(
                inputs(ShadowFFmpeg.commands.get(0), 1, 3), inputs(ShadowFFmpeg.commands.get(1), 1, 3))));
        // joining through a list file: its hidden name is the cache folder itself, made again each time it is deleted
        assertThrows(StackOverflowError.class, () -> b.handleBtn.performClick());

        RandomConnactActivity c = Robolectric.buildActivity(RandomConnactActivity.class, old).setup().get();
        pickIntoGrid(c, video, wide);
        EditorJobs.record();
        c.handle2Btn.performClick();
        EditorJobs.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // sizes differ: refused
        assertTrue(ShadowFFmpeg.commands.isEmpty());
    }

    @Test
    public void audioVideoSplitRunsBothParts() throws Exception {
        AvSplitActivity a = start(AvSplitActivity.class, R.string.demo_id_avsplit);
        EditorJobs.answerPicker(a, video);
        a.findViewById(R.id.handleBtn).performClick();
        EditorJobs.await();
        String[] audio = ShadowFFmpeg.commands.get(0);
        String[] picture = ShadowFFmpeg.commands.get(1);
        assertEquals(video.getPath() + " " + a.audioPath, audio[2] + " " + last(audio));
        assertEquals(video.getPath() + " " + a.videoPath, picture[2] + " " + last(picture));
        assertEquals(ShadowFFmpeg.codes.get(1), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
    }

    @Test
    public void videoToGifConvertsTheFirstVideoOnlyAndSplitsBySeconds() throws Exception {
        Mp4ToGifActivity a = start(Mp4ToGifActivity.class, R.string.video2gif);
        assertTrue(a.isFinishing()); // the signature check in force
        assertEquals("10", a.frameEt.getText().toString());
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, FrameEditorJobsTest.picked(video2, video));
        assertEquals(Arrays.asList(video2.getPath()), a.paths); // batches are for long-term members
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("64", a.widthEt.getText().toString()); // 480 at most, the video's width here

        toasts = ShadowToast.shownToastCount();
        a.handleButton.performClick(); // with a palette: its first pass is refused, nothing more runs
        EditorJobs.await();
        assertEquals(1, ShadowFFmpeg.commands.size());
        assertEquals(video2.getPath(), ShadowFFmpeg.commands.get(0)[2]);
        // the refusal's exit code reaches the screen, which closes its dialog and says so
        assertEquals(ShadowFFmpeg.codes.get(0), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
        assertNull(LoadingDialog.getDialog());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // pressed again after the refused pass: the batch starts over at its first file
        EditorJobs.record();
        a.handleButton.performClick();
        EditorJobs.await();
        assertEquals(0, a.currentIndex);
        assertEquals(video2.getPath(), ShadowFFmpeg.commands.get(0)[2]);

        EditorJobs.record();
        a.findViewById(R.id.splitTv).performClick();
        a.durationEt.setText("1");
        a.findViewById(R.id.handleBtn2).performClick(); // quick, one GIF per second
        EditorJobs.await();
        String[] cmd = ShadowFFmpeg.commands.get(0);
        String part = new File(PathManager.ensureWorkDir(), "" + Math.abs(video2.getPath().hashCode())).getPath();
        assertEquals("0 1 " + part + "1 1 1 " + part + "2", inputs(cmd, 6, 8, 9, 11, 13, 14));
        assertEquals(ShadowFFmpeg.codes.get(0), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
    }

    @Test
    public void videoToWebpTakesFramesAndWidth() throws Exception {
        Mp4ToWebpActivity a = start(Mp4ToWebpActivity.class, R.string.video2webp);
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, FrameEditorJobsTest.picked(video2));
        assertEquals("64", a.widthText.getText().toString());
        a.frameSeekBar.setProgress(12);
        a.handleButton.performClick();
        EditorJobs.await();
        String[] cmd = ShadowFFmpeg.commands.get(0);
        assertEquals(video2.getPath(), cmd[2]);
        assertEquals(12, a.frameCount);
        assertEquals(ShadowFFmpeg.codes.get(0), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
        // frames and width are kept under the same hidden key: the width is what stays
        assertEquals(64, a.getPreferences(Context.MODE_PRIVATE).getInt(HIDDEN, 0));

        // a cleared frame field keeps the frame count; a cleared width runs nothing
        EditorJobs.record();
        a.frameText.setText("");
        a.handleButton.performClick();
        EditorJobs.await();
        assertEquals(12, a.frameCount);
        a.widthText.setText("");
        int toasts = ShadowToast.shownToastCount();
        a.handleButton.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(1, ShadowFFmpeg.commands.size());
    }
}
