/**
 * Stand-in for AgentWeb 4.x (not served): IUrlLoader, which loads a URL (with extra HTTP
 * headers if given) in AgentWeb's WebView.
 */
package com.just.agentweb;

import java.util.Map;

public interface IUrlLoader {
    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> headers);
}
