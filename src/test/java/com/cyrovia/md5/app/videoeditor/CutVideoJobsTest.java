package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.answerPicker;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.last;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.runJob;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.media.command.FfmpegCommands;
import app.util2.FileUtils;

import com.arthenica.mobileffmpeg.Config;
import com.cyrovia.md0.R;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The screens on activity_cut_video: each job on a real file, as far as the hidden ffmpeg options let it go. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowFFmpeg.class)
public class CutVideoJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;
    private static File mp3;
    private static File aac;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = EditorJobs.video(tmp.getRoot());
        mp3 = EditorJobs.audio(tmp.getRoot(), "a.mp3");
        aac = EditorJobs.audio(tmp.getRoot(), "a.aac");
    }

    @Before
    public void setUp() {
        EditorJobs.record();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** ffmpeg refuses the command (its options are hidden) and its exit code is what the job hands the screen. */
    private static void assertExitCodeReachesScreen() {
        List<Integer> codes = ShadowFFmpeg.codes;
        int code = codes.get(codes.size() - 1);
        assertNotEquals(0, code);
        assertEquals(code, lastBundle().get(HIDDEN));
    }

    /** The job on a file that is no media: its probe fails inside the job, and the screen says so. */
    private static void assertFailedProbeIsShown(Activity a, String name) throws Exception {
        answerPicker(a, tmp.newFile(name));
        EditorJobs.record();
        int toasts = ShadowToast.shownToastCount();
        runJob(a);
        assertEquals(1, EditorJobs.errors.size());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    private static Bundle lastBundle() {
        return (Bundle) EditorJobs.received.get(EditorJobs.received.size() - 1);
    }

    @Test
    public void cutVideo() throws Exception {
        CutVideoActivity a = start(CutVideoActivity.class, R.string.demo_id_cutvideo);
        assertEquals(102, answerPicker(a, video));
        assertEquals("1.0", a.endEdit.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.quickCutBtn).getVisibility());
        String begin = a.beginEdit.getText().toString();
        a.beginEdit.setText("");
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.handleBtn).performClick(); // no start time: nothing runs
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        a.beginEdit.setText(begin);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals("0", cmd[4]);
        assertEquals("1", cmd[6]);
        assertEquals(a.outputPath, last(cmd));
        assertExitCodeReachesScreen();
    }

    @Test
    public void cutAudio() throws Exception {
        CutVideoActivity a = start(CutVideoActivity.class, R.string.demo_id_cutaudio);
        assertEquals(101, answerPicker(a, mp3));
        String[] cmd = runJob(a);
        assertEquals(mp3.getPath(), cmd[2]);
        assertEquals("0.0", cmd[7]);
        assertEquals("1.0", cmd[9]);
        assertEquals(a.outputPath, last(cmd));
        assertTrue(a.outputPath.endsWith("mp3"));
        assertExitCodeReachesScreen();
    }

    @Test
    public void quickCutClampsTheEndToTheFileDurationInSeconds() throws Exception {
        CutVideoActivity a = start(CutVideoActivity.class, R.string.demo_id_cutvideo);
        answerPicker(a, video);
        a.endEdit.setText("9");
        a.findViewById(R.id.quickCutBtn).performClick();
        EditorJobs.await();
        String[] cmd = ShadowFFmpeg.commands.get(0);
        assertEquals("0", cmd[2]);
        assertEquals("1", cmd[4]);
        assertEquals(video.getPath(), cmd[6]);
        assertFalse(a.quickCut);
    }

    @Test
    public void reverse() throws Exception {
        ReverseActivity a = start(ReverseActivity.class, R.string.demo_id_videoreverse);
        answerPicker(a, video);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(a.outputPath, last(cmd));
        assertExitCodeReachesScreen();
    }

    @Test
    public void compress() throws Exception {
        CompressActivity a = start(CompressActivity.class, R.string.demo_id_videocompress);
        answerPicker(a, video);
        assertEquals(HIDDEN + FileUtils.formatFileSize(video.length()) + HIDDEN
                + FileUtils.formatFileSize((long) (video.length() * 0.2f)), a.sizeLabel.getText().toString());
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(String.valueOf((long) (FfmpegCommands.getDuration(video.getPath()) * 0.2f)), cmd[4]);
        // the output path is put last under the hidden key: the screen gets it instead of the exit code
        assertEquals(last(cmd), lastBundle().get(HIDDEN));
        assertFailedProbeIsShown(start(CompressActivity.class, R.string.demo_id_videocompress), "notes.txt");
    }

    @Test
    public void changeSpeed() throws Exception {
        AdjustSpeedActivity a = start(AdjustSpeedActivity.class, R.string.demo_id_videoadjustspeed);
        answerPicker(a, video);
        a.speedSeekBar.setProgress(20);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(a.outputPath3, last(cmd));
        assertEquals(a.outputPath3, lastBundle().get(HIDDEN));
    }

    @Test
    public void speedOneIsRefused() throws Exception {
        AdjustSpeedActivity a = start(AdjustSpeedActivity.class, R.string.demo_id_videoadjustspeed);
        answerPicker(a, video);
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.handleBtn).performClick();
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void rotateOrMirror() throws Exception {
        // the launcher puts the mode and then the DemoInfo under the same hidden key: no mode string is left
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RotateActivity.class)
                .putExtra(HIDDEN, HIDDEN)
                .putExtra(HIDDEN, new DemoInfo(R.string.videorotateh, R.string.videorotateh, true, false));
        RotateActivity a = Robolectric.buildActivity(RotateActivity.class, intent).setup().get();
        answerPicker(a, video);
        assertNull(runJob(a));
        assertTrue(EditorJobs.errors.get(0) instanceof NullPointerException);
        assertTrue(new File(a.outputPath4).exists());
    }

    @Test
    public void mp4ToTs() throws Exception {
        Mp4ToTsActivity a = start(Mp4ToTsActivity.class, R.string.mp4Tots);
        answerPicker(a, video);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(last(cmd), lastBundle().get(HIDDEN));
    }

    @Test
    public void mp3ToAac() throws Exception {
        Mp3ToAacActivity a = start(Mp3ToAacActivity.class, R.string.mp3Toaac);
        assertEquals(401, answerPicker(a, mp3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.filePathTv).getVisibility());
        String[] cmd = runJob(a);
        assertEquals(mp3.getPath(), cmd[2]);
        assertExitCodeReachesScreen();
    }

    @Test
    public void aacToMp3() throws Exception {
        AacToMp3Activity a = start(AacToMp3Activity.class, R.string.aacToMp3);
        answerPicker(a, aac);
        String[] cmd = runJob(a);
        assertEquals(aac.getPath(), cmd[2]);
        assertExitCodeReachesScreen();
    }

    @Test
    public void aFileThatIsNoMediaEndsTheConversionWithAMessage() throws Exception {
        File bad = tmp.newFile("bad.aac");
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        AacToMp3Activity toMp3 = start(AacToMp3Activity.class, R.string.aacToMp3);
        answerPicker(toMp3, bad);
        AdjustSpeedActivity speed = start(AdjustSpeedActivity.class, R.string.demo_id_videoadjustspeed);
        answerPicker(speed, bad);
        speed.speedSeekBar.setProgress(20);
        for (Activity screen : new Activity[]{toMp3, speed}) {
            EditorJobs.record();
            int toasts = ShadowToast.shownToastCount();
            assertNull(runJob(screen));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        assertTrue(unhandled.isEmpty());
    }

    @Test
    public void videoToMp3() throws Exception {
        // nothing in the app starts this screen: started as its siblings are
        Mp4ToMp3Activity a = start(Mp4ToMp3Activity.class, R.string.app_name);
        answerPicker(a, video);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        // ffmpeg's log has no "Duration:" line (it never opened the input): the screen gets -1
        assertFalse(Config.getLastCommandOutput().contains("Duration:"));
        assertEquals(-1, lastBundle().get(HIDDEN));
    }

    @Test
    public void denoise() throws Exception {
        DenoiseActivity a = start(DenoiseActivity.class, R.string.video_denoise);
        answerPicker(a, video);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[1]);
        assertEquals(a.outputPath, last(cmd));
        assertExitCodeReachesScreen();
    }

    @Test
    public void restore() throws Exception {
        RestoreActivity a = start(RestoreActivity.class, R.string.restore_video);
        answerPicker(a, video);
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(String.valueOf((long) (FfmpegCommands.getDuration(video.getPath()) * 2.0f)), cmd[4]);
        assertExitCodeReachesScreen();
        assertFailedProbeIsShown(start(RestoreActivity.class, R.string.restore_video), "list.txt");
    }

    @Test
    public void changeFrameRate() throws Exception {
        AdjustParamActivity a = start(AdjustParamActivity.class, R.string.adjust_frame_rate);
        answerPicker(a, video);
        // the frame rate probe finds no stream of the hidden type (-1); the bitrate comes from the file
        assertEquals("-1", a.beginEdit.getText().toString());
        assertEquals(String.valueOf(FfmpegCommands.getDuration(video.getPath())), a.endEdit.getText().toString());
        // the command template is hidden: the runner gets one empty argument
        assertArrayEquals(new String[]{""}, runJob(a));
        assertExitCodeReachesScreen();
    }

    @Test
    public void cancelledPickerClosesTheScreen() {
        Activity a = start(Mp3ToAacActivity.class, R.string.mp3Toaac);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}
