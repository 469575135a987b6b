/*
 * Shows a dialog with an AgentWeb browser that loads the URL from the arguments and keeps reading
 * the page until a key string appears, then posts it as a KamiEvent. When the first page finishes
 * on API 19 and up, an interval timer loads a follow-up address every 300 ms and gives up after 50
 * ticks. The page source comes back through the JavaScript bridge to showSource. There, one XPath
 * match that contains a marker posts a plain event; otherwise a second match, stripped and
 * trimmed, is posted as success when it is longer than 10 characters. The shared disposable shows
 * whether polling is running and is cleared by the lifecycle methods.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.main.core.model.event.KamiEvent;
import app.util2.ScreenUtil;
import app.util.ToastUtils;
import app.util.ApiClient;

import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.concurrent.TimeUnit;

public class ParseKeyFrag extends DialogFragment {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public WebView webView;
    public String url;
    public Disposable disposable;
    public AgentWeb agentWeb;

    /**
     * Stores the URL under the same key that onCreateView reads back.
     */
    public static ParseKeyFrag newInstance(String url) {
        ParseKeyFrag fragment = new ParseKeyFrag();
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        fragment.setArguments(args);
        return fragment;
    }

    public class KeyWebClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the page on any certificate error, so polling then runs against
            // whatever did load.
            handler.cancel();
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // Polling only starts on API 19 and up; on older devices nothing is polled and no
            // timeout closes the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // onPageFinished fires for each page, so the null check keeps polling to a single
                // timer; onDestroyView resets it to null.
                if (disposable == null) {
                    // 每300毫秒重试一次，50次后放弃。
                    Observable.interval(300, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe((Disposable disposable) -> {
                                ParseKeyFrag.this.disposable = disposable;
                            })
                            .subscribe((time) -> {
                                Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + time);
                                // The interval emits 0 after 300 ms and then counts up, so ticks 0
                                // to 49 reload and tick 50, at about 15.3 seconds, shows the toast
                                // and closes the dialog.
                                if (time >= 50 && disposable != null) {
                                    disposable.dispose();
                                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));

                                    ParseKeyFrag.this.dismiss();
                                } else {
                                    view.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                }
                            }, (throwable) -> {
                                // An error only prints its stack trace; the interval stops at that
                                // point and the dialog stays open.
                                throwable.printStackTrace();
                            });
                }
            }
        }
    }

    /**
     * Bridge methods are called on a WebView thread, not on the main thread.
     */
    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            String matched = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .get();

            // In the marker branch the event is posted without setting success or value.
            KamiEvent event = new KamiEvent();

            if (!TextUtils.isEmpty(matched)) {
                if (matched.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    EventBus.getDefault().post(event);
                    disposable.dispose();
                    ParseKeyFrag.this.dismiss();
                } else {
                    String pp = StringDecoder.decode(new byte[]{}, new byte[]{});
                    String keyStr = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{}))
                            .get();

                    if (!TextUtils.isEmpty(keyStr)) {
                        // replace removes every occurrence of the prefix before trimming.
                        keyStr = keyStr.replace(pp, "")
                                .trim();
                    }

                    // The length check rejects short matches. Example: a 10-character key is
                    // ignored and polling keeps trying, while an 11-character one is accepted.
                    if (keyStr != null && keyStr.length() > 10) {
                        // If polling has already been disposed, a key found by a late callback is
                        // dropped rather than posted.
                        if (disposable != null) {
                            event.success = true;
                            event.value = keyStr;
                            disposable.dispose();
                            EventBus.getDefault().post(event);
                            ParseKeyFrag.this.dismiss();
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View root = inflater.inflate(R.layout.fragment_parse_secret, container, false);

        LinearLayout webParent = (LinearLayout) root.findViewById(R.id.webLl);

        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Attaches the browser to webParent with match-parent width and height (-1, -1),
            // installs KeyWebClient and starts loading the URL.
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent(webParent, new LinearLayout.LayoutParams(-1, -1))
                    .closeIndicator()
                    .setWebViewClient(new KeyWebClient())
                    .createAgentWeb()
                    .ready()
                    .go(url);
            webView = agentWeb.getWebCreator()
                    .getWebView();
            // The ApiClient user agent and JavaScript are set on the WebView that AgentWeb
            // created.
            webView.getSettings()
                    .setUserAgentString(ApiClient.userAgent);
            webView.getSettings()
                    .setJavaScriptEnabled(true);

            // Registers the bridge whose showSource receives the page source.
            webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));

            root.findViewById(R.id.closeIv)
                    .setOnClickListener((view) -> {
                        ParseKeyFrag.this.dismiss();
                    });
        } else {
            dismiss();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }

        // AgentWeb owns the WebView, so destroying it here releases the browser.
        if (agentWeb != null) {
            agentWeb.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the field after disposing lets onPageFinished start a new poll if the view is
        // created again.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Point screenSize = ScreenUtil.getRealScreenSize(APP.context);
        // Sizes the window to the full real screen width and half its height on every resume.
        // Example: a 1080 by 2340 screen gives a 1080 by 1170 dialog.
        getDialog().getWindow()
                .setLayout(screenSize.x, (int) (screenSize.y / 2));
    }
}
