package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.answerPicker;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.last;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.runJob;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.LoadingDialog;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FolderChooserActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Merge, crop area, saturation, images to video, wedding video, old GIF, ts→mp4 and watermark on real files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpeg.class)
public class VideoToolsJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;
    private static File video2;
    private static File ts;
    private static File wide;
    private static File tall;
    private static File mp3;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = EditorJobs.video(tmp.getRoot());
        video2 = TestMedia.make(tmp.getRoot(), "v2.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=32x32", "-pix_fmt", "yuv420p");
        ts = TestMedia.make(tmp.getRoot(), "clip.ts", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64");
        wide = TestMedia.make(tmp.getRoot(), "wide.png", "-f", "lavfi", "-i", "color=c=red:s=80x40", "-frames:v", "1");
        tall = TestMedia.make(tmp.getRoot(), "tall.png", "-f", "lavfi", "-i", "color=c=blue:s=40x80", "-frames:v", "1");
        mp3 = EditorJobs.audio(tmp.getRoot(), "a.mp3");
    }

    @Before
    public void setUp() {
        EditorJobs.record();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** Answers the picker; showing the picked files in the grid needs the hidden window service (null). */
    private static void pickIntoGrid(Activity a, int requestCode, File... files) {
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertThrows(NullPointerException.class,
                () -> shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, FrameEditorJobsTest.picked(files)));
    }

    private static Bundle lastBundle() {
        return (Bundle) EditorJobs.received.get(EditorJobs.received.size() - 1);
    }

    private static void assertExitCodeReachesScreen() {
        int code = ShadowFFmpeg.codes.get(ShadowFFmpeg.codes.size() - 1);
        assertNotEquals(0, code);
        assertEquals(code, lastBundle().get(HIDDEN));
    }

    private static void videoSize(File file, int width, int height) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, HIDDEN);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
    }

    @Test
    public void mergeVideos() throws Exception {
        ContactActivity a = start(ContactActivity.class, R.string.demo_id_concatvideo);
        assertEquals(a.getString(R.string.demo_id_concatvideo), a.getTitle().toString());
        pickIntoGrid(a, 101, video, video2);
        assertEquals(Arrays.asList(video.getPath(), video2.getPath()), a.selectedPaths);
        assertEquals("2", a.countTv.getText().toString());

        // joining through a list file: its hidden name is the cache folder itself, which is made again
        // each time it is deleted, so writing the list never ends
        assertThrows(StackOverflowError.class, () -> a.handleBtn.performClick());
        LoadingDialog.dismissDialog();
        assertTrue(ShadowFFmpeg.commands.isEmpty());

        // the second button re-encodes every input to the first one's size
        a.handle2Btn.performClick();
        EditorJobs.await();
        String[] cmd = ShadowFFmpeg.commands.get(0);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(video2.getPath(), cmd[4]);
        assertExitCodeReachesScreen();
    }

    @Test
    public void joiningVideosOfOtherSizesStopsWithADialog() throws Exception {
        videoSize(video, 64, 64);
        videoSize(video2, 32, 32);
        ContactActivity a = start(ContactActivity.class, R.string.demo_id_concatvideo);
        pickIntoGrid(a, 101, video, video2);
        a.handleBtn.performClick();
        EditorJobs.await();
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(EditorJobs.received.isEmpty());
    }

    @Test
    public void cropArea() throws Exception {
        videoSize(video, 64, 64);
        CutFrameActivity a = start(CutFrameActivity.class, R.string.demo_id_cutvideo_area);
        assertEquals(102, answerPicker(a, video));
        assertEquals("1.0", a.endEt.getText().toString());
        IntentForResult rect = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(131, rect.requestCode);
        // path, height and width go under the one hidden key: the width is left
        assertEquals(64, rect.intent.getIntExtra(HIDDEN, 0));
        // the rectangle screen reads the screen size through the hidden window service (null)
        assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(SelectCutRectActivity.class, rect.intent).create());

        // its x, y, width and height come back under the one hidden key too: all four read the last one
        shadowOf(a).receiveResult(rect.intent, Activity.RESULT_OK, new Intent().putExtra(HIDDEN, 16));
        assertEquals(View.VISIBLE, a.findViewById(R.id.timeLl).getVisibility());
        assertEquals("16", a.widthEt.getText().toString());
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(a.outputPath, last(cmd));
        assertExitCodeReachesScreen();

        // a rectangle running past the video's right edge is refused
        EditorJobs.record();
        a.widthEt.setText("49");
        int toasts = ShadowToast.shownToastCount();
        a.handleBtn.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowFFmpeg.commands.isEmpty());
    }

    @Test
    public void imageSaturation() throws Exception {
        ImgSaturationActivity a = start(ImgSaturationActivity.class, R.string.demo_id_saturation);
        pickIntoGrid(a, 123, wide);
        assertEquals("1", a.durationEdit.getText().toString());
        String[] cmd = runJob(a);
        assertEquals(wide.getPath(), cmd[2]);
        assertEquals(a.outputPath, last(cmd));
        assertExitCodeReachesScreen();
    }

    @Test
    public void imagesToVideo() throws Exception {
        NImg2VideoActivity a = start(NImg2VideoActivity.class, R.string.some_img2video);
        pickIntoGrid(a, 123, wide, tall, tall);
        assertEquals("3", a.durationEdit.getText().toString());
        runJob(a);
        // the first picture is landscape, most of the others portrait: a portrait video
        assertEquals(720, a.targetWidth);
        assertEquals(1280, a.targetHeight);
        // the command template is hidden: ffmpeg gets no arguments
        assertArrayEquals(new String[0], ShadowFFmpeg.commands.get(0));
        // the output path is put last under the hidden key: the result screen opens on it
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(a.outputPath, result.getStringExtra(HIDDEN));

        // landscape pictures, converted twice: a landscape video each time
        a.findViewById(R.id.reSelectTv).performClick();
        pickIntoGrid(a, 123, wide, wide);
        for (int run = 0; run < 2; run++) {
            EditorJobs.record();
            runJob(a);
            assertEquals(1280, a.targetWidth);
            assertEquals(720, a.targetHeight);
        }
        // portrait pictures only: a portrait video
        a.findViewById(R.id.reSelectTv).performClick();
        pickIntoGrid(a, 123, tall, tall, tall);
        EditorJobs.record();
        runJob(a);
        assertEquals(720, a.targetWidth);
        assertEquals(1280, a.targetHeight);
    }

    @Test
    public void weddingVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getString(R.string.make_wed_video);
        File music = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), name + HIDDEN);
        Files.copy(mp3.toPath(), music.toPath());
        Intent intent = new Intent(app, WedActivity.class).putExtra(HIDDEN, HIDDEN).putExtra(HIDDEN, name);
        WedActivity a = Robolectric.buildActivity(WedActivity.class, intent).setup().get();
        assertEquals(music.getPath(), a.audioPath);
        pickIntoGrid(a, 123, tall);
        shadowOf(a).getNextStartedActivity();

        ShadowMediaMetadataRetriever.addMetadata(music.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, HIDDEN);
        ShadowMediaMetadataRetriever.addMetadata(PathManager.newOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        runJob(a);
        // the pictures' video gets the music for its length
        String[] cmd = ShadowFFmpeg.commands.get(1);
        assertEquals(a.outputPath, cmd[2]);
        assertEquals(music.getPath(), cmd[4]);
        assertEquals("1.0", cmd[6]);
        // the exit code is put last under the hidden key: no result screen
        assertEquals(ShadowFFmpeg.codes.get(1), lastBundle().get(HIDDEN));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void videoToGifOldScreen() throws Exception {
        InstalledApp.install();
        ToGifOldActivity a = start(ToGifOldActivity.class, R.string.video2gif_old);
        assertTrue(a.isFinishing());
        assertEquals(102, answerPicker(a, video));
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals("0", cmd[4]);
        assertEquals(String.valueOf(FfmpegCommands.getDurationMillis(video.getPath())), cmd[6]);
        assertEquals(PathManager.newVideoPath(), last(cmd));
        assertEquals(last(cmd), lastBundle().get(HIDDEN));
    }

    @Test
    public void tsToMp4() throws Exception {
        InstalledApp.install();
        // the launcher's title under the hidden key is overwritten by the DemoInfo: no path, the file chooser opens
        Ts2Mp4Activity a = start(Ts2Mp4Activity.class, R.string.ts2mp4);
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(166, chooser.requestCode);
        assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(FolderChooserActivity.EXTRA_PATH, ts.getPath()));
        String[] cmd = runJob(a);
        assertEquals(HIDDEN + ts.getPath(), cmd[2]);
        // ".ts" cut off the name, the new extension hidden
        assertEquals(new File(PathManager.ensureWorkDir(), "clip").getAbsolutePath(), last(cmd));
        assertEquals(last(cmd), lastBundle().get(HIDDEN));
    }

    @Test
    public void watermark() throws Exception {
        Watermarkctivity a = start(Watermarkctivity.class, R.string.demo_id_videowatermark);
        a.findViewById(R.id.selectBtn).performClick();
        assertEquals(201, answerPicker(a, video));
        a.selectImgView.performClick();
        assertEquals(101, answerPicker(a, wide));
        assertEquals(View.VISIBLE, a.findViewById(R.id.handleBtn).getVisibility());
        a.xEt.setText("");
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.handleBtn).performClick(); // no X: nothing runs
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowFFmpeg.commands.isEmpty());
        a.xEt.setText("8");
        a.yEt.setText("4");
        String[] cmd = runJob(a);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(wide.getPath(), cmd[4]);
        assertEquals(a.outputPath, last(cmd));
        assertEquals(a.outputPath, lastBundle().get(HIDDEN));
    }
}
