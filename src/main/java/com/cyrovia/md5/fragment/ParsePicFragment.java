/*
 * Shows a dialog holding a WebView that loads a URL taken from the fragment arguments, gathers
 * links from that page and posts them with the page title through EventBus. Two paths feed the
 * shared videoUrls list, both on the UI thread: each resource URL the WebView requests goes
 * through addVideoUrl, and HTML handed to the JavaScript interface goes through parseHtml, which
 * selects elements by an XPath query. parseHtml cancels the 30-second timer started in onCreate
 * and then finishes. If the timer fires first, finishWithResult sends whatever has been gathered
 * so far.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.main.core.event.parse.ParseResultEvent;
import app.util2.SignatureChecker;
import app.util.LoadingDialog;
import app.util2.ScreenUtil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import org.jsoup.nodes.Node;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ParsePicFragment extends DialogFragment {
    /**
     * Tag used by the log calls in finishWithResult and onDestroy.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Applied as the WebView user-agent string at the end of setupWebView.
     */
    public String userAgent = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String extraText = StringDecoder.decode(new byte[]{}, new byte[]{});
    public WebView webView;
    /**
     * Handle for the timeout timer, stored by doOnSubscribe in onCreate. parseHtml disposes it
     * before finishing, so the timer cannot post a second result afterwards, and onDestroy
     * disposes it as well.
     */
    public Disposable disposable;
    public String url;
    /**
     * Holds links in insertion order without duplicates; both writers check contains before
     * adding.
     */
    public ArrayList<String> videoUrls = new ArrayList<>();
    /**
     * Last title reported by the WebChromeClient; null until the page sends one.
     */
    public String title;

    public ParsePicFragment() {
    }

    /**
     * Called either by parseHtml or by the timer tick; it logs the list, closes the dialog and
     * posts a ParseResultEvent with the list and title.
     */
    public final void finishWithResult() {
        SignatureChecker.logError(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + videoUrls);
        this.dismiss();
        EventBus.getDefault().post(new ParseResultEvent(this.videoUrls, this.title));
    }

    /**
     * Below Lollipop a CookieSyncManager instance is created for the app context; from Lollipop
     * on, third-party cookies are switched on for the given WebView.
     */
    public final void enableThirdPartyCookies(WebView webView) {
        //设置cookie存储方式
        CookieManager cookieManager = CookieManager.getInstance();
        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        // 设置允许使用cookie
        cookieManager.setAcceptCookie(true);
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable the use of third-party cookie. 启用第三方Cookie使用。
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Requires webView to be assigned already, which onCreateView does before calling this.
     */
    public final void setupWebView() {
        WebView webView = this.webView;
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        // Exposes InJavaScriptLocalObj to page script under a decoded name; its showSource method
        // is the only way HTML reaches parseHtml.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // -1 equals WebSettings.LOAD_DEFAULT, so the cache follows normal HTTP caching rules.
        webSettings.setCacheMode(-1);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);           // 设置可以访问文件
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);               // 支持缩放
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);      // 缩放至屏幕的大小
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);              // 支持保存数据
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);         // 开启JavaScript支持
        webSettings.setTextZoom(100);                   //默认的文字大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);    //设置支持多窗口
        // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)// 防止拒绝加载http，http与https混合【部分图片可能被拦截，网页可能无法正常显示】
            webSettings.setMixedContentMode(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //文件URL访问 设置安全性
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);//图片加载
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());//设置缓存路径
        webSettings.setDatabaseEnabled(true);//设置数据库开关
        // getDir creates the private app directory if it does not exist yet, so the geolocation
        // path always points at an existing folder.
        String databasePath = APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(databasePath);//设置定位的数据库路径
        webSettings.setGeolocationEnabled(true);//设置可以使用定位


        //设置cookie存储方式
        CookieManager cookieManager = CookieManager.getInstance();
        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        // 设置允许使用cookie
        cookieManager.setAcceptCookie(true);
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable the use of third-party cookie. 启用第三方Cookie使用。
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.getSettings().setUserAgentString(this.userAgent);
        webView.setWebViewClient(new PageWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                ParsePicFragment.this.title = title;
            }
        });
        enableThirdPartyCookies(this.webView);
    }

    /**
     * Keeps a requested URL only if the whole string matches the decoded pattern, because
     * String.matches anchors at both ends, and only if it is not already listed. A null URL
     * returns at once. A URL requested twice ends up as a single entry.
     */
    public final void addVideoUrl(String url) {
        if (url == null) {
            return;
        }
        boolean isMatch = url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!isMatch) {
            return;
        }
        if (!videoUrls.contains(url)) {
            videoUrls.add(url);
        }
    }

    /**
     * Declared to throw Exception so it fits RxJava's Consumer signature in doOnSubscribe.
     */
    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

    /**
     * Blocks navigation to URLs with either of two decoded prefixes and records every resource
     * request for addVideoUrl.
     */
    public class PageWebClient extends WebViewClient {

        public PageWebClient() {
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true for either prefix stops the WebView from navigating there; other URLs
            // get the default handling. The String overload further down applies its own
            // two-prefix check for older platforms.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                return true;
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebViewClient's default implementation of this overload forwards to the String
            // overload below, so requests still reach addVideoUrl.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This callback runs off the UI thread, so the URL is posted to the view's thread
            // before touching videoUrls. Returning super keeps the normal network load.
            view.post(() -> addVideoUrl(url));
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page load makes the view load one more decoded URL.
            view.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 页面跳转
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {

                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load on any certificate error. Such a page adds nothing more,
            // and the timer eventually finishes with what was already collected.
            handler.cancel();
        }
    }

    public final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void showSource(String html) {
            webView.post(() -> parseHtml(html));
        }
    }

    /**
     * Closes the loading dialog and selects elements from the HTML with a decoded XPath
     * expression. For each element it reads one attribute and falls back to a second when the
     * first is empty. For example, an element whose first attribute is empty and whose second is
     * "x" adds "x". If nothing matches, only the URLs from the request path are sent.
     */
    public final void parseHtml(String html) {
        LoadingDialog.dismissDialog();
        ArrayList elements = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements();
        if (elements != null && elements.size() > 0) {
            Iterator it = elements.iterator();
            while (it.hasNext()) {
                Node htmlElement = (Element) it.next();
                String urlString = htmlElement.attr(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (TextUtils.isEmpty(urlString)) {
                    urlString = htmlElement.attr(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                if ((!TextUtils.isEmpty(urlString)) && (!videoUrls.contains(urlString))) {
                    videoUrls.add(urlString);
                }
            }
        }

        // Disposing before finishing keeps the pending timer from calling finishWithResult again.
        if (disposable != null)
            disposable.dispose();

        //finish
        finishWithResult();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Emits once after 30 seconds: it waits on the io scheduler and is delivered on the main
        // thread, so onTimerTick may touch the dialog.
        Observable.timer(30L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> setDisposable(disposable))
                .subscribe(o -> onTimerTick(o));
    }

    private void onTimerTick(Object o) throws Exception {
        //超时直接返回结果
        finishWithResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to happen before the dialog's content is set, which is why it
        // comes before inflating the layout.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_parse_video, container, false);
        view.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.switchLl).setVisibility(View.INVISIBLE);
        webView = view.findViewById(R.id.webview);
        // With no arguments nothing is loaded and the dialog closes at once; otherwise the URL
        // under a decoded key is loaded after setup.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            url = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            setupWebView();
            webView.loadUrl(url);
        } else {
            this.dismiss();
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (disposable != null) {
            disposable.dispose();
        }
        if (webView != null) {
            webView.stopLoading();
        }

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }
}
