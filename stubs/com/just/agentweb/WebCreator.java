/**
 * Stand-in for AgentWeb 4.x (not served): WebCreator, which gives access to the WebView that
 * AgentWeb created.
 */
package com.just.agentweb;

import android.webkit.WebView;

public interface WebCreator {
    WebView getWebView();
}
