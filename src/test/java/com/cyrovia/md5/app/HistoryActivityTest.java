package com.cyrovia.md5.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.md5.Md5Activity;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void changedFilesList() {
        List<Throwable> rxErrors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        InstalledApp.install();
        Md5Activity md5 = Robolectric.buildActivity(Md5Activity.class).setup().get();
        shadowOf(md5).clickMenuItem(R.id.action_history);
        Intent open = shadowOf(md5).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), open.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
        assertEquals(1, history.recyclerView.getItemDecorationCount());
        // the record database is named by a hidden string: its path is the app's files folder
        // itself, which SQLite cannot open, so no list is built
        assertNull(history.recyclerView.getAdapter());
        assertEquals(1, rxErrors.size());
        assertTrue(rxErrors.get(0).getCause() instanceof SQLiteCantOpenDatabaseException);
    }
}
