/**
 * Stand-in for AgentWeb 4.x (not served): com.just.agentweb.WebChromeClient, the title and
 * progress client the app subclasses and hands to AgentWeb. It is
 * android.webkit.WebChromeClient as it stands.
 */
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
