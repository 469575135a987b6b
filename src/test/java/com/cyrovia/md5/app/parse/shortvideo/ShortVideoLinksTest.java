package com.cyrovia.md5.app.parse.shortvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrovia.md5.app.parse.shortvideo.frag.*;
import com.cyrovia.md5.app.parse.shortvideo.plat.*;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoLinksTest {
    private static final String LINK = "http://127.0.0.1:9/share/7xY";

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static FragmentManager newScreen() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
    }

    private static Fragment withLink(Fragment frag) {
        Bundle args = new Bundle();
        args.putString("", LINK);
        frag.setArguments(args);
        return frag;
    }

    /** Each page prefixes the link with a string from the maker's native library, which is not there. */
    private static void stopsAtTheNativeLibrary(Fragment frag) {
        FragmentManager fm = newScreen();
        if (frag instanceof DialogFragment) {
            ((DialogFragment) frag).show(fm, "");
        } else {
            fm.beginTransaction().add(android.R.id.content, frag).commit();
        }
        assertThrows(LinkageError.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void shareLinkPagesStopAtTheNativeLibrary() {
        stopsAtTheNativeLibrary(HuoShanFragment.newInstance(LINK));
        stopsAtTheNativeLibrary(KsFragment.newInstance(LINK));
        stopsAtTheNativeLibrary(SaveFromFrag.newInstance(LINK));
        stopsAtTheNativeLibrary(TbFragment.newInstance(LINK, false));
        stopsAtTheNativeLibrary(TikFrag.newInstance(LINK));
        stopsAtTheNativeLibrary(TikFragment.newInstance(LINK));
        stopsAtTheNativeLibrary(XgFragment.newInstance(LINK));
        // the short-video screen takes its layout id from the same library
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParseShortVideoActivity.class);
        assertThrows(LinkageError.class, () -> Robolectric.buildActivity(ParseShortVideoActivity.class, intent).setup());
    }

    @Test
    public void userPagesStopAtTheNativeLibrary() {
        stopsAtTheNativeLibrary(BatchTikFragment.newInstance(LINK));
        stopsAtTheNativeLibrary(withLink(new BatchDyFragment()));
        stopsAtTheNativeLibrary(withLink(new BatchDyFragment2()));
        stopsAtTheNativeLibrary(withLink(new BatchKsFragment()));
        stopsAtTheNativeLibrary(withLink(new BatchKsFragment2()));
        stopsAtTheNativeLibrary(withLink(new BatchXgFrag()));
    }

    @Test
    public void downloadedListStopsAtTheRecordStore() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ShortVideoListFrag list = new ShortVideoListFrag();
        newScreen().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // the record database is a file named by a hidden string: its folder cannot be opened as one
        assertTrue(errors.get(0).getCause() instanceof SQLiteException);
        assertTrue(list.videoList.isEmpty());
        assertEquals(1, list.adapter.getItemCount()); // the empty view
    }
}
