package com.cyrovia.md5.app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseLiveFragsTest {
    private static final String ROOM = "https://live.example.com/room/1";
    private AppCompatActivity host;
    private ParseLiveEvent posted;

    @Subscribe
    public void onLive(ParseLiveEvent event) {
        posted = event;
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private <F extends DialogFragment> F show(F fragment) {
        Bundle args = new Bundle();
        args.putString("", ROOM); // the room link, under the hidden key
        fragment.setArguments(args);
        // the page is set up and loaded; sizing the dialog asks getSystemService("" hidden) for the window manager
        NullPointerException stop = assertThrows(NullPointerException.class,
                () -> fragment.showNow(host.getSupportFragmentManager(), null));
        assertEquals("getRealScreenSize", stop.getStackTrace()[0].getMethodName());
        assertEquals(ROOM, shadowOf((WebView) fragment.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        return fragment;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void douyinRoomCollectsItsRequestsButCannotReadThePage() {
        ParseDyLiveFrag frag = show(new ParseDyLiveFrag());
        assertTrue(((CheckBox) frag.rootView.findViewById(R.id.checkbox)).isChecked());
        assertEquals(View.GONE, frag.rootView.findViewById(R.id.switchLl).getVisibility()); // hidden url pattern
        // with the page's bridge exposed, no script comes over plain HTTP
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, frag.webView.getSettings().getMixedContentMode());

        String flv = "https://pull.example.com/stream.flv";
        for (String url : new String[]{flv, ROOM, flv}) {
            frag.webView.getWebViewClient().shouldInterceptRequest(frag.webView, request(url));
        }
        assertEquals(Arrays.asList(flv, ROOM), frag.foundUrls); // every request "is" a stream link, once each

        // the room JSON is looked for with a hidden pattern: nothing is found, no result is posted
        frag.new InJavaScriptLocalObj().showSource("<html><script>{\"room\":{}}</script></html>");
        assertNull(posted);
    }

    @Test
    public void kuaishouRoomTakesNoRequestAsAStream() {
        ParseKsLiveFrag frag = show(new ParseKsLiveFrag());
        frag.webView.getWebViewClient().shouldInterceptRequest(frag.webView, request("https://pull.example.com/stream.flv"));
        assertTrue(frag.arrayList.isEmpty()); // the hidden stream pattern matches nothing
        assertNull(posted);
    }
}
