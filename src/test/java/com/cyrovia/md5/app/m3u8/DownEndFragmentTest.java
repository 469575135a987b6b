package com.cyrovia.md5.app.m3u8;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.main.core.module.m3u8.event.DownStateEvent;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownEndFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private File finished(String name, boolean onDisk) throws Exception {
        File file = new File(tmp.getRoot(), name);
        if (onDisk) {
            Files.write(file.toPath(), new byte[]{1, 2, 3});
        }
        DownloadEntity entity = new DownloadEntity();
        entity.setUrl("http://127.0.0.1:1/" + name);
        entity.setFilePath(file.getPath());
        entity.setComplete(true);
        entity.save();
        return file;
    }

    @Test
    public void listsFinishedDownloadsStillOnDiskNewestFirst() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Aria.download(host); // the download manager opens its task store
        File first = finished("first.mp4", true);
        finished("deleted.mp4", false);
        File second = finished("second.mp4", true);
        DownEndFragment frag = DownEndFragment.newInstance(2); // the third tab of the downloads screen
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(second, first), frag.adapter.getData());

        File third = finished("third.mp4", true);
        EventBus.getDefault().post(new DownStateEvent(1)); // as the m3u8 download service posts when one ends
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(third, second, first), frag.adapter.getData());
        assertTrue(EventBus.getDefault().isRegistered(frag));
    }
}
