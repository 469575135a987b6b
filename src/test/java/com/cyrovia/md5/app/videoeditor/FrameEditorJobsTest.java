package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.last;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.media.command.PathManager;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;
import com.cyrovia.md5.app.videoeditor.fragment.DelAndInsertFrameFrag;
import com.cyrovia.md5.app.videoeditor.fragment.DelFrameFragment;
import com.cyrovia.md5.app.videoeditor.fragment.DelogoFrag;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** The frame editor's tools, each hosted in VideoEditorFrameActivity as its launcher starts it, on real videos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpeg.class)
public class FrameEditorJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;  // 1 s, 64x64, with sound
    private static File video2; // 2 s, 64x64
    private static File wide;   // 1 s, 80x48

    @BeforeClass
    public static void makeMedia() throws Exception {
        File[] videos = makeVideos(tmp.getRoot());
        video = videos[0];
        video2 = videos[1];
        wide = videos[2];
    }

    @Before
    public void setUp() {
        InstalledApp.install();
        EditorJobs.record();
        size(video, video2, wide);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** 1 s 64x64 with sound, 2 s 64x64, 1 s 80x48 */
    static File[] makeVideos(File dir) throws Exception {
        return new File[]{EditorJobs.video(dir),
                TestMedia.make(dir, "v2.mp4", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x64", "-pix_fmt", "yuv420p"),
                TestMedia.make(dir, "w.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=80x48", "-pix_fmt", "yuv420p")};
    }

    /** The retriever's answers for the videos of makeVideos. */
    static void size(File video, File video2, File wide) {
        size(video, 64, 64);
        size(video2, 64, 64);
        size(wide, 80, 48);
    }

    /** What the platform's retriever reads from the file (Robolectric's answers only what is set). */
    static void size(File file, int width, int height) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, HIDDEN);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
    }

    static Intent picked(File... files) {
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Answers the picker the screen (or its fragment) opened. */
    static void pick(Activity a, File... files) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, picked(files));
    }

    static Fragment tool(int hintId) {
        VideoEditorFrameActivity a = start(VideoEditorFrameActivity.class, hintId);
        assertEquals(a.getString(hintId), a.getTitle().toString());
        assertTrue(a.isFinishing()); // the signature check in force, after the tool was put in
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static String[] run(Fragment f) throws InterruptedException {
        f.getView().findViewById(R.id.handleBtn).performClick();
        EditorJobs.await();
        return ShadowFFmpeg.commands.get(ShadowFFmpeg.commands.size() - 1);
    }

    static <V extends View> V view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /** The screen gets the output path last under the shared hidden key (the exit code is overwritten). */
    static String handedOn() {
        return ((Bundle) EditorJobs.received.get(EditorJobs.received.size() - 1)).getString(HIDDEN);
    }

    private static void check(int hintId, File[] input, Consumer<Fragment> set, BiConsumer<Fragment, String[]> expect) throws Exception {
        EditorJobs.record();
        Fragment f = tool(hintId);
        pick(f.getActivity(), input);
        set.accept(f);
        String[] cmd = run(f);
        assertTrue(ShadowFFmpeg.codes.get(0) != 0); // ffmpeg refuses the hidden options
        expect.accept(f, cmd);
    }

    @Test
    public void eachToolBuildsItsCommandFromTheChosenVideo() throws Exception {
        String work = PathManager.ensureWorkDir();
        File cache = APP.context.getExternalCacheDir();
        check(R.string.auto_split, new File[]{video, video2}, f -> { }, (f, cmd) -> {
            assertEquals(2, ShadowFFmpeg.commands.size()); // one run per chosen video, into a folder per video
            assertEquals(video.getPath(), ShadowFFmpeg.commands.get(0)[2]);
            assertEquals(video2.getPath(), cmd[2]);
            File dir = new File(work, "" + video2.getPath().hashCode());
            assertEquals(dir.getPath() + File.separator, last(cmd));
            assertEquals(dir.getPath(), handedOn());
        });
        check(R.string.same_split, new File[]{video2}, f -> {
            assertEquals("2.0", text(f, R.id.durationTv));
            ((RadioGroup) view(f, R.id.radioGroup)).getChildAt(1).performClick(); // a number of parts
            ((EditText) view(f, R.id.valueEt)).setText("2");
        }, (f, cmd) -> {
            File dir = new File(work, "" + video2.getPath().hashCode());
            String[] first = ShadowFFmpeg.commands.get(0);
            assertEquals(2, ShadowFFmpeg.commands.size());
            assertEquals("0.0 1.0 " + video2.getPath() + " " + new File(dir, "1"), first[2] + " " + first[4] + " " + first[6] + " " + last(first));
            assertEquals("1.0 2.0 " + new File(dir, "2"), cmd[2] + " " + cmd[4] + " " + last(cmd));
            assertEquals(dir.getPath(), handedOn());
        });
        check(R.string.same_split, new File[]{video2}, f -> {
            ((RadioGroup) view(f, R.id.radioGroup)).getChildAt(0).performClick(); // parts of a length
            ((EditText) view(f, R.id.valueEt)).setText("1");
        }, (f, cmd) -> assertEquals(2, ShadowFFmpeg.commands.size())); // 2 s in parts of 1 s
        check(R.string.resize, new File[]{wide}, f -> {
            assertEquals("80 48", text(f, R.id.widthEt) + " " + text(f, R.id.heightEt));
            ((android.widget.CheckBox) view(f, R.id.radioCb)).setChecked(true); // keep the ratio
            EditText width = view(f, R.id.widthEt);
            width.requestFocus();
            width.setText("40");
            assertEquals("24", text(f, R.id.heightEt));
        }, (f, cmd) -> {
            assertEquals(wide.getPath(), cmd[2]);
            assertEquals(16, cmd.length); // the plain scale, not the letterbox
            assertEquals(last(cmd), handedOn());
        });
        check(R.string.maoboli, new File[]{video}, f -> assertEquals("64 164", text(f, R.id.widthEt) + " " + text(f, R.id.heightEt)),
                (f, cmd) -> assertEquals(video.getPath(), cmd[1]));
        check(R.string.saturation, new File[]{video}, f -> ((SeekBar) view(f, R.id.seekBar)).setProgress(25),
                (f, cmd) -> assertEquals("-5.0", cmd[4]));
        check(R.string.brightness, new File[]{video}, f -> ((SeekBar) view(f, R.id.seekBar)).setProgress(75),
                (f, cmd) -> assertEquals("5.0", cmd[4]));
        check(R.string.contrast, new File[]{video}, f -> ((SeekBar) view(f, R.id.seekBar)).setProgress(25),
                (f, cmd) -> assertEquals("-1.0", cmd[4]));
        check(R.string.insight, new File[]{video}, f -> { },
                (f, cmd) -> assertEquals(video.getPath() + video.getPath(), cmd[2] + cmd[4]));
        check(R.string.video_rotate, new File[]{video}, f -> view(f, R.id.rb270).performClick(),
                (f, cmd) -> assertEquals(video.getPath() + " 270", cmd[2] + " " + cmd[4]));
        check(R.string.video_real_rotate, new File[]{video}, f -> view(f, R.id.rb180).performClick(),
                (f, cmd) -> assertEquals(video.getPath(), cmd[2]));
        // the frame rate is read from the stream whose type is hidden: unknown (-1), ffmpeg gets no rate
        for (int id : new int[]{R.string.del_frame, R.string.del_insert_frame}) {
            check(id, new File[]{video}, f -> assertEquals(-1, f instanceof DelFrameFragment
                    ? ((DelFrameFragment) f).frameCount : ((DelAndInsertFrameFrag) f).frameCount), (f, cmd) -> {
                assertEquals(video.getPath(), cmd[2]);
                assertEquals(new File(cache, "" + Math.abs(video.getPath().hashCode())).getPath(), last(cmd));
                assertEquals("", handedOn());
                assertTrue(!new File(last(cmd)).exists()); // the frames folder is cleaned up
            });
        }
        // random play: one piece per second of the video
        check(R.string.random_play, new File[]{video2}, f -> { }, (f, cmd) -> {
            File dir = new File(cache, "" + Math.abs(video2.getPath().hashCode()));
            assertEquals(video2.getPath() + " 0 " + new File(dir, "0") + " 1 " + new File(dir, "1"),
                    cmd[2] + " " + cmd[4] + " " + cmd[7] + " " + cmd[9] + " " + cmd[12]);
            assertEquals(13, cmd.length);
        });
    }

    @Test
    public void batchJoinAppendsTheChosenVideoToEachQueuedOne() throws Exception {
        EditorJobs.record();
        Fragment f = tool(R.string.batch_conact_video);
        view(f, R.id.suffixBtn).performClick();
        pick(f.getActivity(), wide);
        // the batch sheet's choices have hidden names (it lists none): the multi-video pick answers as it would
        f.onActivityResult(142, Activity.RESULT_OK, picked(video, video2));
        String[] cmd = run(f);
        assertEquals(2, ShadowFFmpeg.commands.size());
        String[] first = ShadowFFmpeg.commands.get(0);
        assertEquals(video + " " + wide, first[1] + " " + first[3]);
        assertEquals(video2 + " " + wide, cmd[1] + " " + cmd[3]);
        assertEquals(last(cmd), handedOn());
    }

    @Test
    public void solidColourTakesTheColourPickedInTheDialog() throws Exception {
        Fragment f = tool(R.string.one_color);
        ((EditText) view(f, R.id.durationEt)).setText("3");
        ((EditText) view(f, R.id.widthEt)).setText("64");
        ((EditText) view(f, R.id.heightEt)).setText("48");
        view(f, R.id.sltColorBtn).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.seekbar_red)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.seekbar_green)).setProgress(200);
        ((SeekBar) picker.findViewById(R.id.seekbar_blue)).setProgress(5);
        assertEquals("200", ((TextView) picker.findViewById(R.id.tv_green)).getText().toString());
        picker.findViewById(R.id.bt_ok).performClick();
        assertEquals("0ac805", text(f, R.id.colorEt));
        String[] cmd = run(f);
        assertEquals("3 0ac8056448", cmd[2] + " " + cmd[6]);
        assertEquals(last(cmd), handedOn());
    }

    @Test
    public void insightOpensTheTwoVideoToolWhichNeedsTwoVideos() throws Exception {
        Fragment f = tool(R.string.insight);
        pick(f.getActivity(), video);
        view(f, R.id.twoVideoBtn).performClick();
        Intent two = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(R.string.insight2, ((DemoInfo) two.getSerializableExtra(HIDDEN)).mHintId);

        VideoEditorFrameActivity a = Robolectric.buildActivity(VideoEditorFrameActivity.class, two).setup().get();
        Fragment t = a.getSupportFragmentManager().findFragmentById(R.id.frame);
        pick(a, video, wide);
        assertEquals("64648048", text(t, R.id.infoTv));
        String[] cmd = run(t);
        assertEquals(video.getPath() + " " + wide.getPath(), cmd[1] + " " + cmd[3]);

        VideoEditorFrameActivity one = Robolectric.buildActivity(VideoEditorFrameActivity.class, two).setup().get();
        int toasts = ShadowToast.shownToastCount();
        pick(one, video);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(one.isFinishing());
    }

    @Test
    public void delogoChecksTheAreaAndNeedsThePartTimes() throws Exception {
        DelogoFrag f = (DelogoFrag) tool(R.string.delogo);
        pick(f.getActivity(), video2);
        org.robolectric.shadows.ShadowActivity.IntentForResult area = shadowOf(f.getActivity()).getNextStartedActivityForResult();
        assertEquals(SelectCutRectActivity.class.getName(), area.intent.getComponent().getClassName());
        assertEquals(64, area.intent.getIntExtra(HIDDEN, 0)); // the size extras share the hidden key: the width is left
        // the chosen area comes back under the hidden key too: x, y, width and height all get the same value
        shadowOf(f.getActivity()).receiveResult(area.intent, Activity.RESULT_OK, new Intent().putExtra(HIDDEN, 30));
        assertEquals("30 30 30 30", f.beginEdit.getText() + " " + f.endTimeEdit.getText() + " " + f.widthEdit.getText() + " " + f.heightEdit.getText());
        assertEquals(View.VISIBLE, view(f, R.id.timeLl).getVisibility());

        int toasts = ShadowToast.shownToastCount();
        f.widthEdit.setText("40"); // 30 + 40 > 64
        f.handleButton.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        f.widthEdit.setText("10");
        f.handleButton.performClick(); // whole video: its start and end times are hidden (""), not numbers
        EditorJobs.await();
        assertTrue(EditorJobs.errors.get(0) instanceof NumberFormatException);
        assertTrue(ShadowFFmpeg.commands.isEmpty());

        EditorJobs.record();
        f.cutCheckBox.setChecked(true);
        assertEquals("2.0", f.durationEdit.getText().toString());
        f.startEdit.setText("0");
        String[] cmd = run(f);
        assertEquals(video2.getPath() + " " + f.outputPath, cmd[2] + " " + last(cmd));
        assertEquals(ShadowFFmpeg.codes.get(0), ((Bundle) EditorJobs.received.get(0)).get(HIDDEN));
    }

    @Test
    public void batchAppendOffersNoWayToChooseTheBatch() throws Exception {
        Fragment f = tool(R.string.batch_conact_video);
        view(f, R.id.suffixBtn).performClick();
        pick(f.getActivity(), video);
        view(f, R.id.batchBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, options.getListView().getAdapter().getCount()); // its two options are hidden strings
        int toasts = ShadowToast.shownToastCount();
        view(f, R.id.handleBtn).performClick(); // no batch: refused
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowFFmpeg.commands.isEmpty());
    }
}
