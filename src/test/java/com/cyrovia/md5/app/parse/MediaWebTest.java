package com.cyrovia.md5.app.parse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.core.StringDecoder;
import app.main.core.event.parse.ParseResultEvent;

import com.cyrovia.md0.R;
import com.cyrovia.md5.FakeRequest;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.video.SimpleVideoActivity;
import com.pellarex.baselib.utils.SPUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaWebTest {
    private static final String SITE = "http://127.0.0.1:9/tv";
    private static final String CLIP = "http://127.0.0.1:9/media/ep1.m3u8";

    private void assertPlays(AppCompatActivity from, String url, String title) {
        Intent play = shadowOf(from).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.parse(url), play.getData());
        assertEquals(title, play.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void siteListOpensTheBrowserThatPlaysWhatThePageRequests() throws Exception {
        InstalledApp.install();
        // the saved site list (under its own hidden key); every field of an entry under the hidden key
        SPUtil.put(StringDecoder.decode(new byte[]{-42, 115, -46, 124, -24, 123, -49, 119}, new byte[]{}),
                new JSONArray().put(new JSONObject().put("", SITE)).toString());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PoJieFragment sites = new PoJieFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sites).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = sites.pojieRecycler;
        assertEquals(1, list.getAdapter().getItemCount());
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SITE, open.getStringExtra(""));

        ActivityController<MediaWebActivity> controller = Robolectric.buildActivity(MediaWebActivity.class, open).setup();
        MediaWebActivity web = controller.get();
        assertTrue(web.isFinishing()); // the signature check ran after the page was set up
        WebView view = web.findViewById(R.id.webview);
        assertEquals(SITE, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new FakeRequest(CLIP, "Range", "bytes=0-"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CLIP, web.parsedUrl);
        // the page is no hidden-pattern site: "parse" plays what the page requested, titled by the launcher's extra
        shadowOf(web).clickMenuItem(R.id.action_parse);
        assertPlays(web, CLIP, SITE);
        // a parse dialog's result plays its first link
        EventBus.getDefault().post(new ParseResultEvent(new ArrayList<>(Arrays.asList(CLIP + "?2", CLIP)), "t"));
        assertPlays(web, CLIP + "?2", SITE);
        controller.destroy();
    }
}
