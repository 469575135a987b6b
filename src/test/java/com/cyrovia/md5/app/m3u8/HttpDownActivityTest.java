package com.cyrovia.md5.app.m3u8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.media.command.PathManager;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.MainLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: the download manager keeps the first test application it saw in static state
@Config(instrumentedPackages = "com.arialyy.aria")
public class HttpDownActivityTest {
    private final byte[] body = new byte[300_000];
    private RangeServer server;

    @Before
    public void setUp() throws Exception {
        InstalledApp.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(PathManager.ensureWorkDir(), 100_000, 100_000, 100_000); // free space for Aria's check
        new Random(7).nextBytes(body);
        server = new RangeServer(body, 60);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private HttpDownActivity start(String link) {
        HttpDownActivity activity = Robolectric.buildActivity(HttpDownActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.titleEt)).setText("clip");
        ((EditText) activity.findViewById(R.id.linkEt)).setText(link);
        activity.findViewById(R.id.liveBtn).performClick();
        return activity;
    }

    @Test
    public void aDownloadLeftRunningIsOfferedOnTheNextVisitAndCanBeCancelled() throws Exception {
        HttpDownActivity first = start(server.url("/clip.bin"));
        MainLooper.waitFor(() -> server.sent.get() > 0);

        HttpDownActivity next = Robolectric.buildActivity(HttpDownActivity.class, new Intent()).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1L, next.getPreferences(Context.MODE_PRIVATE).getLong("", 0L));
        MainLooper.waitFor(() -> Aria.download(next).getDownloadEntity(first.taskId) == null);
    }

    @Test
    public void downloadsOverHttpWithPauseAndResume() throws Exception {
        String link = server.url("/clip.bin");
        HttpDownActivity activity = start(link);
        assertTrue(activity.isFinishing()); // the signature check in force closes the screen after it is set up
        long id = activity.taskId;
        assertTrue(id > 0);
        // the task id is kept (under the hidden key) so that a later visit can resume it
        assertEquals(id, activity.getPreferences(Context.MODE_PRIVATE).getLong("", -1L));
        MainLooper.waitFor(() -> server.sent.get() >= 50_000);

        activity.findViewById(R.id.stopBtn).performClick();
        assertTrue(activity.liveButton.isEnabled());
        // every link "contains" the hidden marker, so a stop forgets the kept id
        assertEquals(-1L, activity.getPreferences(Context.MODE_PRIVATE).getLong("", 0L));
        MainLooper.waitFor(() -> Aria.download(activity).getDownloadEntity(id).getState() == DownloadEntity.STATE_STOP);

        activity.findViewById(R.id.liveBtn).performClick(); // same task: resumed, not started again
        assertEquals(id, activity.taskId);
        MainLooper.waitFor(() -> Aria.download(activity).getDownloadEntity(id).getState() == DownloadEntity.STATE_COMPLETE);

        File file = new File(PathManager.ensureWorkDir(), "clip"); // the extension of the link is hidden-string ""
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        String resumed = server.ranges.get(server.ranges.size() - 1); // the resumed request asks for the rest only
        assertTrue(resumed, resumed.startsWith("GET ") && Integer.parseInt(resumed.substring(4)) > 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // onTaskComplete, handed on by the proxy
        assertEquals(-1L, activity.getPreferences(Context.MODE_PRIVATE).getLong("", 0L));
    }
}
