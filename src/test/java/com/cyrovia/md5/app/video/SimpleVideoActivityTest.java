package com.cyrovia.md5.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import app.main.file.FileOpener;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SimpleVideoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        InstalledApp.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void playsALocalVideoOpenedByFileOpener() throws Exception {
        File video = TestMedia.make(tmp.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-pix_fmt", "yuv420p");

        FileOpener.open(app, video.getName(), video.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), intent.getComponent().getClassName());
        SimpleVideoActivity activity = Robolectric.buildActivity(SimpleVideoActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(Uri.fromFile(video).toString(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listOpensTheFirstAddressOnly() {
        FileOpener.open(app, "", Collections.<String>emptyList());
        assertNull(shadowOf(app).getNextStartedActivity());
        FileOpener.open(app, "", Arrays.asList("https://example.org/a.m3u8", "https://example.org/b.m3u8"));
        assertEquals(Uri.parse("https://example.org/a.m3u8"), shadowOf(app).getNextStartedActivity().getData());
    }
}
