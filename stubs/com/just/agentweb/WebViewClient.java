/**
 * Stand-in for AgentWeb 4.x (not served): com.just.agentweb.WebViewClient, the page-event
 * client the app subclasses and hands to AgentWeb (or straight to a WebView). It is
 * android.webkit.WebViewClient as it stands.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
