package com.cyrovia.md5.app.m3u8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.media.command.PathManager;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.MainLooper;
import com.cyrovia.md5.app.live.LiveDownService;
import com.cyrovia.md5.app.m3u8.live.LiveDownActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.arialyy.aria") // Aria's static state: see HttpDownActivityTest
public class M3u8JobsTest {
    private Application app;
    private RangeServer server;

    @Before
    public void setUp() throws Exception {
        InstalledApp.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(PathManager.ensureWorkDir(), 100_000, 100_000, 100_000);
        // a slow server for 400 kB, so that a download still runs when listed
        server = new RangeServer(new byte[400_000], 50);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void taskPageHandsTheLinkToTheDownloadServiceWhichStopsAtItsNotification() {
        // their own host M3U8Activity takes its layout from the missing native library
        TaskFragment task = InstalledApp.hosted(new TaskFragment());
        String playlist = server.url("/live/index.m3u8");
        task.linkEdit.setText(playlist);
        task.getView().findViewById(R.id.parseBtn).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownM3u8Service.class.getName(), service.getComponent().getClassName());
        // link, title and the empty header all go under the hidden key "": the service gets ""
        assertEquals("", service.getStringExtra(""));
        assertEquals("", task.linkEdit.getText().toString());
        // the notification channel is created on the notification service, whose name is hidden
        assertThrows(NullPointerException.class, () -> Robolectric.buildService(DownM3u8Service.class, service).create());

        task.getView().findViewById(R.id.liveBtn).performClick();
        assertEquals(LiveDownActivity.class.getName(), shadowOf(task.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(task.getActivity().isFinishing());
    }

    @Test
    public void taskListShowsAriasUnfinishedDownloadsStopsAndRemovesThem() throws Exception {
        String link = server.url("/clip.bin");
        HttpDownActivity http = Robolectric.buildActivity(HttpDownActivity.class, new Intent()).setup().get();
        ((EditText) http.findViewById(R.id.titleEt)).setText("clip");
        ((EditText) http.findViewById(R.id.linkEt)).setText(link);
        http.findViewById(R.id.liveBtn).performClick();
        long id = http.taskId;
        MainLooper.waitFor(() -> Aria.download(http).getDownloadEntity(id).getState() == DownloadEntity.STATE_RUNNING);

        DowningFragment list = InstalledApp.hosted(DowningFragment.newInstance(1));
        MainLooper.waitFor(() -> list.adapter.getData().size() == 1); // read from Aria's records in the background
        assertEquals(link, list.adapter.getItem(0).getKey());
        RecyclerView rv = list.recyclerView;
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        // running (state 4): the click stops it, then asks whether the service runs (activity
        // service name hidden) and stops there
        assertThrows(NullPointerException.class, () -> rv.findViewHolderForAdapterPosition(0).itemView.performClick());
        // the stop comes back through the listener proxy and refreshes the row
        MainLooper.waitFor(() -> list.adapter.getItem(0).getState() == DownloadEntity.STATE_STOP);

        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.adapter.getData().isEmpty());
        assertEquals(DownM3u8Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        MainLooper.waitFor(() -> Aria.download(http).getDownloadEntity(id) == null);
    }

    @Test
    public void liveDownloadServiceStopsAtItsNotificationBeforeRecording() {
        // the intent LiveDownActivity builds (its own layout comes from the native library)
        Intent intent = new Intent(app, LiveDownService.class).putExtra("", "live");
        LiveDownService service = Robolectric.buildService(LiveDownService.class, intent).create().startCommand(0, 1).get();
        assertEquals("live", service.downloadUrl); // url and title under one key
        assertEquals("live", service.fileName);
        assertNull(service.disposable); // the notification service is null: the recording never starts
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
