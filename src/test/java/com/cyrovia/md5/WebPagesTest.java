package com.cyrovia.md5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.util2.Constants;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.PageWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final String groupUrl = Constants.groupUrl;

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    @After
    public void tearDown() {
        Constants.groupUrl = groupUrl;
    }

    @Test
    public void webviewShowsTheUrlItsLauncherPassed() {
        Constants.groupUrl = "https://example.org/group";
        // as the Me tab's group entry builds it: title, then url, both under the hidden extra key
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("", "")
                .putExtra("", Constants.groupUrl);
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        WebviewActivity activity = controller.get();
        assertEquals("https://example.org/group", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.webView).getWebViewClient());
        // the url, put last under the same key, is also what the title reads
        assertEquals("https://example.org/group", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void pageWebLoadsTheHiddenPageAndWaitsForTheKey() {
        // as BuyVipActivity's online button starts it (for result 888)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageWebActivity.class);
        ActivityController<PageWebActivity> controller = Robolectric.buildActivity(PageWebActivity.class, intent).setup();
        PageWebActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        WebView web = activity.webView;
        assertEquals(web, ((LinearLayout) activity.findViewById(R.id.root)).getChildAt(0));
        assertEquals("", Constants.pageWebUrl); // hidden: the web stand-in loads no empty url
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(activity.webViewClient, shadowOf(web).getWebViewClient());
        assertNull(activity.parsedValue); // no order page was seen: no key to hand back
        controller.destroy();
    }
}
