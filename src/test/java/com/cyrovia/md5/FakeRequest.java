package com.cyrovia.md5;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A request a page makes, as a WebView hands it to WebViewClient.shouldInterceptRequest. */
public class FakeRequest implements WebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers = new HashMap<>();

    public FakeRequest(String url, String... headerPairs) {
        this.url = Uri.parse(url);
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            headers.put(headerPairs[i], headerPairs[i + 1]);
        }
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
