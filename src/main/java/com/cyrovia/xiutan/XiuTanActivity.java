package com.cyrovia.xiutan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.lib.web.request.RequestUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Sniffer screen: opens the link found in the text it was started with (a shared text or a
 * link to view), catches the media requests of that page and, once the page has loaded, hands
 * them with the page title to onLinksFound.
 */
public class XiuTanActivity extends AppCompatActivity {
    public WebView webView;
    public final ArrayList<String> links = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isEnabled()) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SnifferClient());
        setContentView(webView);
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) {
            text = intent.getDataString();
        }
        if (text != null) {
            handleText(text);
        }
    }

    /** Whether the sniffer may run. */
    public boolean isEnabled() {
        return true;
    }

    /** Opens the first link of the text; false when the text holds none. */
    public boolean handleText(String body) {
        Matcher matcher = Patterns.WEB_URL.matcher(body);
        if (!matcher.find()) {
            return false;
        }
        links.clear();
        webView.loadUrl(matcher.group());
        return true;
    }

    /** The media links the page requested, in request order. */
    public void onLinksFound(ArrayList<String> links, String title) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    public class SnifferClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (RequestUtils.isMediaRequest(request)) {
                String url = RequestUtils.getUrl(request);
                synchronized (links) {
                    if (!links.contains(url)) {
                        links.add(url);
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ArrayList<String> found;
            synchronized (links) {
                found = new ArrayList<>(links);
            }
            if (!found.isEmpty()) {
                onLinksFound(found, view.getTitle());
            }
        }
    }
}
