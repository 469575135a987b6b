package com.cyrovia.md5.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.main.core.event.parse.ParseResultEvent;
import app.video.parse.ParseDialogHelper;

import com.cyrovia.md5.FakeRequest;
import com.cyrovia.md5.app.parse.ParseRsActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ParsePageTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String PAGE = "http://127.0.0.1:8/watch?v=7";
    private final TestScheduler clock = new TestScheduler();
    private final List<ParseResultEvent> results = new ArrayList<>();
    private FragmentManager fm;

    @Subscribe
    public void onResult(ParseResultEvent event) {
        results.add(event);
    }

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        RxJavaPlugins.reset();
    }

    private ParseVideoFragment openVideoParse() {
        // as the parse tab opens it for a typed link
        new ParseDialogHelper().showDefaultParse(PAGE, fm);
        assertThrows(NullPointerException.class, () -> idle());
        ParseVideoFragment frag = (ParseVideoFragment) fm.findFragmentByTag("");
        // link and video id are read under the same hidden key: the page loaded is the link twice
        assertEquals(PAGE + PAGE, shadowOf(frag.webView).getLastLoadedUrl());
        assertTrue(frag.checkBox.isChecked());
        shadowOf(frag.webView).getWebChromeClient().onReceivedTitle(frag.webView, "Clip 7");
        return frag;
    }

    @Test
    public void videoPageEndsAtTheFirstVideoRequest() throws Exception {
        ParseVideoFragment frag = openVideoParse();
        // the web view's request threads hand each request to the main thread
        Thread requests = new Thread(() -> {
            shadowOf(frag.webView).getWebViewClient().shouldInterceptRequest(frag.webView, new FakeRequest("http://127.0.0.1:8/logo.png"));
            shadowOf(frag.webView).getWebViewClient().shouldInterceptRequest(frag.webView, new FakeRequest("http://127.0.0.1:8/media/clip.mp4"));
            shadowOf(frag.webView).getWebViewClient().shouldInterceptRequest(frag.webView, new FakeRequest("http://127.0.0.1:8/media/clip2.mp4"));
        });
        requests.start();
        requests.join();
        assertTrue(frag.sniffedUrls.isEmpty());
        idle();
        assertEquals(1, results.size()); // handed on once
        assertEquals(Arrays.asList("http://127.0.0.1:8/media/clip.mp4"), results.get(0).urls);
        assertEquals("Clip 7", results.get(0).title);
        assertNull(fm.findFragmentByTag(""));
    }

    @Test
    public void otherMediaWaitsForTheCountdown() {
        ParseVideoFragment frag = openVideoParse();
        shadowOf(frag.webView).getWebViewClient().shouldInterceptRequest(frag.webView, new FakeRequest("http://127.0.0.1:8/a/track.mp3"));
        clock.advanceTimeBy(34, TimeUnit.SECONDS);
        idle();
        assertTrue(results.isEmpty());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertEquals(Arrays.asList("http://127.0.0.1:8/a/track.mp3"), results.get(0).urls);
    }

    @Test
    public void pictureAndAudioPagesFindNothingUnderTheHiddenAttributes() {
        String html = "<html><body><img src='http://127.0.0.1:8/a.jpg'><audio src='http://127.0.0.1:8/b.mp3'></audio></body></html>";
        // as the parse tab opens them: the link under the hidden key
        Bundle args = new Bundle();
        args.putString("", PAGE);
        ParsePicFragment pic = new ParsePicFragment();
        pic.setArguments(args);
        pic.show(fm, "pic");
        assertThrows(NullPointerException.class, () -> idle());
        ParseAudioFragment audio = new ParseAudioFragment();
        audio.setArguments(args);
        audio.show(fm, "audio");
        idle(); // this one keeps the window size it has
        assertEquals(PAGE, shadowOf(pic.webView).getLastLoadedUrl());
        assertEquals(PAGE, shadowOf(audio.webView).getLastLoadedUrl());
        shadowOf(pic.webView).getWebChromeClient().onReceivedTitle(pic.webView, "Pics");
        // the page's script hands its source to the bridge
        pic.new InJavaScriptLocalObj().showSource(html);
        audio.new InJavaScriptLocalObj().showSource(html);
        idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).urls.isEmpty());
        assertEquals("Pics", results.get(0).title);
        assertTrue(audio.foundUrls.isEmpty());
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        idle();
        assertEquals(2, results.size());
        assertTrue(results.get(1).urls.isEmpty());
        assertNull(fm.findFragmentByTag("pic"));
        assertNull(fm.findFragmentByTag("audio"));
    }

    @Test
    public void savedResultsStopAtTheRecordStore() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // as the deep-parse screen opens it, with no extras
        ParseRsActivity rs = Robolectric.buildActivity(ParseRsActivity.class).setup().get();
        idle();
        // the record database is a file named by a hidden string: its folder cannot be opened as one
        assertTrue(errors.get(0).getCause() instanceof SQLiteException);
        assertNull(rs.adapter);
        assertTrue(rs.spinnerItems.isEmpty());
    }
}
