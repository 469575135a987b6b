package com.cyrovia.md5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.select.FakeMediaStore;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {

    @Test
    public void audioListStopsAtTheFirstRowsHiddenColumn() {
        InstalledApp.install();
        FakeMediaStore.install();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, "song");
        song.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/song.mp3");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);

        // the extras DLNAFragment's audio button hands over (its key is hidden "")
        Bundle extras = new Bundle();
        extras.putString("", RuntimeEnvironment.getApplication().getString(R.string.select_audio));
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        AudioListActivity.selectItem = new org.fourthline.cling.support.model.item.Item("1", "old", null, null);
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class).putExtras(extras)).setup().get();

        assertEquals("Select audio", activity.filterPattern);
        assertNull(AudioListActivity.selectItem); // the last choice is dropped on every visit
        RxJavaPlugins.reset();
        // the row's column is looked up by a hidden name: the query fails before any row is listed
        assertEquals(CursorIndexOutOfBoundsException.class, errors.get(0).getCause().getClass());
        assertNull(activity.adapter);
        assertNull(activity.recyclerView.getAdapter());
        assertTrue(activity.isFinishing());
    }
}
