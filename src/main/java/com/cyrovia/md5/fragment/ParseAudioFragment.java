/*
 * Shows a dialog whose WebView loads the URL passed in the arguments, collects the addresses the
 * page requests, and posts them with the page title on EventBus. Each resource the page loads
 * reaches addUrl through onLoadResource. addUrl keeps only strings that match the URL pattern,
 * stores new ones and calls submitResult at once. A 30-second timer started in onCreate also calls
 * submitResult, even when nothing was found. Page source handed to the JavaScript bridge goes to
 * extractLinks, which appends attribute values but never submits. submitResult dismisses the
 * dialog and sets resultPosted, after which addUrl stops adding.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.main.core.event.parse.ParseResultEvent;
import app.util2.AppUtils;
import app.util.LoadingDialog;
import app.util2.SignatureChecker;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.nodes.Element;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ParseAudioFragment extends DialogFragment {
    /**
     * Log tag used by onDestroy and submitResult.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public WebView webView;
    public String url;
    public String title;
    public String presetText = StringDecoder.decode(new byte[]{}, new byte[]{});
    public Disposable disposable;
    /**
     * Filled by addUrl, which skips duplicates, and by extractLinks, which does not; submitResult
     * passes this list to ParseResultEvent.
     */
    public ArrayList<String> foundUrls = new ArrayList<>();
    public boolean resultPosted; // the result is handed on once, then the dialog closes

    /**
     * Rejects pages with certificate errors, blocks navigation to two address prefixes, and feeds
     * every loaded resource address to addUrl.
     */
    public class AudioWebClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the load on any certificate error, so such pages and their
            // resources never reach onLoadResource.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs on every onPageFinished, including later pages and frames, so the
            // follow-up address is loaded into the view each time a load completes.
            view.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app handled the navigation, so an address with
            // either prefix is never loaded; any other address gets the default handling.
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 21 and up the WebView calls this request-based overload; it applies the same
            // two-prefix check to the request's URL.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + view + StringDecoder.decode(new byte[]{}, new byte[]{}) + url +
                    StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Every resource the page fetches, such as scripts, images and media, passes through
            // here; addUrl decides what is kept.
            addUrl(url);
        }
    }

    /**
     * Must run before loadUrl, as onCreateView does, so the bridge, the client and the settings
     * are in place for the first request.
     */
    public final void setupWebView() {
        final WebView webView = this.webView;

        webView.clearFocus();

        WebSettings settings = webView.getSettings();
        // Page script that calls showSource on this bridge name delivers HTML to extractLinks;
        // bridge methods run on a WebView thread, not on the main thread.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);/*Scale whole page to fit the size of webview*/
        settings.setBuiltInZoomControls(true);/*Let be zoomed via pinch zoom*/
        settings.setUseWideViewPort(true);/*Use larger size*/
        settings.setLoadWithOverviewMode(true);/*Scale to loaded content*/
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets http subresources load inside https pages, so those requests also reach
            // onLoadResource.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);

        settings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), 0).getPath());
        settings.setGeolocationEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21, CookieSyncManager has to be created before CookieManager is used.
            CookieSyncManager.createInstance(APP.context);
        }

        cookieManager.setAcceptCookie(true);

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per WebView and only exist from API 21.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new AudioWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The latest title is kept for submitResult; if no title arrives before
                // submitting, the event carries null.
                ParseAudioFragment.this.title = title;
            }
        });

        configureCookies(this.webView);
    }

    /**
     * CookieManager is a process-wide singleton, so accepting cookies here affects every WebView
     * in the app, not only this one.
     */
    public final void configureCookies(WebView webView) {
        {
            CookieManager cookieManager = CookieManager.getInstance();
            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(APP.context);
            }

            cookieManager.setAcceptCookie(true);

            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallback deadline: 30 seconds after creation, submitResult runs on the main thread with
        // whatever has been collected, which may be an empty list.
        Observable.timer(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Disposable disposable) -> {
                    // The subscription is stored so that onDestroy can cancel the timer if the
                    // dialog closes first.
                    ParseAudioFragment.this.disposable = disposable;
                })
                .subscribe((times) -> {
                    // 到时间就，给出结果。
                    submitResult();
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window feature must be requested before the content view is created, which is why it
        // comes ahead of inflate.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View root = inflater.inflate(R.layout.fragment_parse_video, container, false);
        webView = root.findViewById(R.id.webview);

        // Without arguments the dialog closes straight away, and the WebView is found but never
        // configured or loaded.
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            setupWebView();
            webView.loadUrl(url);
        } else {
            dismiss();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Disposing stops the 30-second timer from calling submitResult after the fragment is
        // gone.
        if (disposable != null) {
            disposable.dispose();
        }

        if (webView != null) {
            // Loading is stopped before the cache, history and form data are cleared and the view
            // is destroyed.
            webView.stopLoading();
        }

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }

    /**
     * Object exposed to page script; showSource forwards the HTML it is given.
     */
    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            extractLinks(html);
        }
    }

    /*
     * 增加一个url到列表。
     **/
    public final void addUrl(String something) {
        // 非目标东西不做处理。
        // 1, 非url
        if (!AppUtils.isUrlPattern(something)) {
            return;
        }

        // 2, 目标url，放到集合中，并提交结果。
        if (!resultPosted && !foundUrls.contains(something)) {
            // The contains check is a linear scan of the list, so repeated requests for the same
            // address add nothing. Example: a page requests a.mp3 twice; the first call adds it
            // and submits, and the second is stopped by both resultPosted and contains.
            foundUrls.add(something);
            // Submitting on the first accepted address means the dialog usually closes as soon as
            // one matching resource loads, well before the 30-second timer.
            submitResult();
        }
    }

    /**
     * Can be reached from addUrl, on the first new address, or from the timer, and it posts
     * whatever foundUrls holds at that moment.
     */
    public final void submitResult() {
        // 给出最终的链接结果。
        SignatureChecker.logError(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + foundUrls);

        // Dismissing comes first; the flag set next is what makes later addUrl calls do nothing.
        dismiss();
        resultPosted = true;
        // Posts the collected list together with the last title received from onReceivedTitle.
        EventBus.getDefault().post(new ParseResultEvent(foundUrls, title));
    }

    /**
     * Hides the shared loading dialog, selects elements with an XPath through Xsoup, and reads one
     * attribute from each, falling back to a second attribute when the first is empty. Example: an
     * element with the first attribute empty and the second set to x adds x; if both are empty,
     * nothing is added. These entries are not checked for duplicates and trigger no submit, so
     * they reach the event only if they arrive before submitResult.
     */
    public final void extractLinks(String htmlSrc) {
        LoadingDialog.dismissDialog();
        ArrayList<Element> alist = Xsoup.select(htmlSrc, StringDecoder.decode(new byte[]{}, new byte[]{}))
                .getElements();

        // Guards against a null or empty selection before the loop.
        if (alist != null && alist.size() > 0) {
            for (Element e : alist) {
                String pageUrl = e.attr(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (TextUtils.isEmpty(pageUrl)) {
                    pageUrl = e.attr(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }

                if (!TextUtils.isEmpty(pageUrl)) {
                    foundUrls.add(pageUrl);
                }
            }
        }
    }
}
