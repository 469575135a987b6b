/**
 * Stand-in for AgentWeb 4.x (not served): WebLifeCycle, which ties AgentWeb's WebView to the
 * host's lifecycle; onDestroy() stops and destroys it.
 */
package com.just.agentweb;

public interface WebLifeCycle {
    void onDestroy();
}
