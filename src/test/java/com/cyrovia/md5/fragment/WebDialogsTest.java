package com.cyrovia.md5.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyrovia.md5.FakeRequest;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.disposables.Disposable;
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

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TestScheduler clock = new TestScheduler();
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private FragmentManager fm;

    @Subscribe
    public void onLive(ParseLiveEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
        RxJavaPlugins.reset();
    }

    private WebView show(DialogFragment frag, String tag) {
        frag.show(fm, tag);
        // onResume sizes the dialog from the window service, whose name is hidden
        assertThrows(NullPointerException.class, () -> idle());
        return frag.getView().findViewById(com.cyrovia.md0.R.id.webview);
    }

    /** The page has loaded; the script is run 300 ms later and returns the address as a JS string. */
    private void scriptReturns(WebView web, String address) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + address + "\"");
    }

    @Test
    public void scriptDownloadsStopAtTheQuotesTheHiddenPatternLeaves() throws Exception {
        // as the editor opens the resource pack page: page, then folder, under the same hidden key
        DownLzFrag pack = DownLzFrag.newInstance("", "/sdcard/res");
        WebView packWeb = show(pack, "pack");
        assertEquals("/sdcard/res", pack.url); // the folder, put last, is also the page loaded
        assertEquals("/sdcard/res", shadowOf(packWeb).getLastLoadedUrl());
        scriptReturns(packWeb, base + "pack.zip");
        assertTrue(pack.subscription.isDisposed());
        // as the m3u8 screen opens the player page: link, then title, under the same hidden key
        ParseLzFrag player = ParseLzFrag.newInstance("http://player", "");
        WebView playerWeb = show(player, "player");
        assertEquals("", player.url);
        shadowOf(playerWeb).getWebViewClient().onPageFinished(playerWeb, ""); // a page that loads twice
        Disposable firstPoll = player.disposable;
        scriptReturns(playerWeb, base + "live.m3u8");
        assertTrue(firstPoll.isDisposed());
        assertTrue(player.disposable.isDisposed());
        Thread.sleep(300);
        // the quotes stay on the address, which is no URL: nothing is requested, both dialogs stay
        assertEquals(0, hits.get());
        assertNotNull(fm.findFragmentByTag("pack"));
        assertNotNull(fm.findFragmentByTag("player"));
    }

    @Test
    public void desktopPageIsHandedBackWhenThePageMoves() {
        List<String> handed = new ArrayList<>();
        // as ParseDialogHelper opens it for a mobile page
        Conv2PcUrlFrag conv = Conv2PcUrlFrag.newInstance(base + "m/video/7");
        conv.setListener(handed::add);
        WebView web = show(conv, "conv");
        assertEquals(base + "m/video/7", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs()); // no file page reads other origins
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        clock.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(handed.isEmpty());
        web.loadUrl(base + "video/7"); // the page sends the desktop address
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        idle();
        assertEquals(1, handed.size());
        assertEquals(base + "video/7", handed.get(0));
        assertNull(fm.findFragmentByTag("conv"));
    }

    @Test
    public void liveSnifferTakesTheFirstRequestAsTheStream() throws Exception {
        EventBus.getDefault().register(this);
        // as the live screen opens it for a typed room address
        ParseLiveFragment live = ParseLiveFragment.newInstance(base + "room/9");
        WebView web = show(live, "live");
        assertEquals(base + "room/9", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Room 9");
        // every link passes the hidden link rules: the page's first request is taken, on the main thread
        Thread requests = new Thread(() -> {
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new FakeRequest(base + "room/app.js"));
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new FakeRequest(base + "live/9.flv"));
        });
        requests.start();
        requests.join();
        assertTrue(live.sniffedUrls.isEmpty());
        idle();
        EventBus.getDefault().unregister(this);
        assertEquals(1, events.size()); // a later request posts nothing more
        assertEquals(base + "room/app.js", ((ParseLiveEvent) events.get(0)).liveUrl);
        assertEquals("Room 9", ((ParseLiveEvent) events.get(0)).title);
        assertNull(fm.findFragmentByTag("live"));
        assertFalse(live.sniffedUrls.isEmpty());
    }
}
