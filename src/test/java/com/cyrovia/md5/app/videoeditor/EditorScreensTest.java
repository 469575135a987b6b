package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.ShadowFFmpeg;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.answerPicker;
import static com.cyrovia.md5.app.videoeditor.EditorJobs.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.util2.FileUtils;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Media info, change cover, the result screen and replace audio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFFmpeg.class)
public class EditorScreensTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;
    private static File mp3;

    @BeforeClass
    public static void makeMedia() throws Exception {
        video = EditorJobs.video(tmp.getRoot());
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

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mediaInfoComesFromTheFile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra(HIDDEN, video.getPath());
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals(video.getPath(), text(a, R.id.fileTv));
        assertEquals(video.getName(), text(a, R.id.nameTv));
        assertEquals(FileUtils.formatFileSize(video.length()), text(a, R.id.sizeTv));
        assertEquals(1.0, Float.parseFloat(text(a, R.id.durationTv)), 0.1);
        // the stream types are hidden: neither the video nor the audio rows are filled
        assertEquals("", text(a, R.id.resolutionTv));
        assertEquals("", text(a, R.id.sampleTv));
    }

    @Test
    public void mediaInfoOfAMissingFileClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra(HIDDEN, new File(tmp.getRoot(), "gone.mp4").getPath());
        assertTrue(Robolectric.buildActivity(InfoActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void changeCoverOpensThePickerThenStopsAtTheSignatureCheck() {
        InstalledApp.install();
        ModifyCoverActivity a = start(ModifyCoverActivity.class, R.string.modify_cover);
        assertEquals(a.getString(R.string.modify_cover), a.getSupportActionBar().getTitle().toString());
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(a.isFinishing());
        a.posEdit.setText("."); // a position still being typed
        assertTrue(a.findViewById(R.id.getFrameBtn).isEnabled());
    }

    @Test
    public void resultScreenShowsWhatItIsHanded() {
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorResultActivity.class).putExtra(HIDDEN, out);
        EditorResultActivity a = Robolectric.buildActivity(EditorResultActivity.class, intent).setup().get();
        // every path and the batch text are read under the one hidden key
        assertEquals(View.VISIBLE, a.batchInfoView.getVisibility());
        assertEquals(out, a.batchInfoView.getText().toString());
        assertEquals(out, a.srcVideoView.getText().toString());
        assertEquals(out, a.rsAudioView.getText().toString());
        a.rsVideoView.performClick();
        assertEquals(Uri.fromFile(new File(out)), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void replaceAudio() throws Exception {
        ReplaceAudioActivity a = start(ReplaceAudioActivity.class, R.string.demo_id_avmerge);
        a.findViewById(R.id.selectVideo).performClick();
        assertEquals(102, answerPicker(a, video));
        a.findViewById(R.id.selectAudio).performClick();
        assertEquals(101, answerPicker(a, mp3));
        assertEquals(View.VISIBLE, a.replaceButton.getVisibility());
        // the retriever answers only what a test sets: the video's length, and the audio flag equal to the hidden marker
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(mp3.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, HIDDEN);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the two pickers
        }
        int toasts = ShadowToast.shownToastCount();
        a.replaceButton.performClick();
        EditorJobs.await();
        String[] cmd = ShadowFFmpeg.commands.get(0);
        assertEquals(video.getPath(), cmd[2]);
        assertEquals(mp3.getPath(), cmd[4]);
        assertEquals("1.0", cmd[6]);
        assertEquals(100, EditorJobs.received.get(0));
        // the exit code overwrote the output path under the hidden key: no result screen, a toast instead
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
