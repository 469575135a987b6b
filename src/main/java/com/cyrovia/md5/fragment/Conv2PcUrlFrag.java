/*
 * Shows a borderless dialog that loads one URL in a WebView and reports the address the page ends
 * up at. newInstance puts the URL into the arguments. onCreateView configures the WebView, loads
 * the URL and starts a main-thread poll that compares WebView.getUrl() with initialUrl. As soon as
 * the address differs, or after about two seconds, the listener set through setListener receives
 * the current address and the dialog dismisses itself. onDestroy disposes the poll and tears down
 * the WebView, and onResume sizes the window to the screen width and half its height.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.util2.ScreenUtil;
import app.util.ApiClient;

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
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.util.concurrent.TimeUnit;

/**
 * 转换电脑版网页对话框
 */
public class Conv2PcUrlFrag extends DialogFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    /**
     * Assigned in onCreateView from the inflated layout; setupWebView, the poll and onDestroy all
     * read it from here.
     */
    public WebView webView;
    public View rootView;
    /**
     * Optional: checkPageLoaded skips the callback when it is null, so it must be set before the
     * poll ends to receive the address.
     */
    public UrlListener listener;// 监听
    /**
     * Address passed to newInstance; checkPageLoaded treats any other non-empty WebView address as
     * the page having moved on.
     */
    public String initialUrl;// 初始地址
    /**
     * Holds the poll's Disposable, captured in doOnSubscribe, so onDestroy can stop the ticks.
     */
    public Disposable subscription;

    public static Conv2PcUrlFrag newInstance(String url) {
        Bundle bundle = new Bundle();
        // The URL is stored under a decoded key, and onCreateView reads it back with the same
        // decode call, so both places must stay in step.
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        Conv2PcUrlFrag fragment = new Conv2PcUrlFrag();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal has to happen before the dialog's content is set, which is why it runs
        // here rather than in onResume.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.frag_conv_pc_url, container, false);
        webView = rootView.findViewById(R.id.webview);
        // Without arguments there is no URL, so the dialog closes without configuring the WebView
        // or starting the poll.
        if (getArguments() != null) {
            setupWebView();// 配置WebView
            String url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Set before loading so that the first tick already has a reference address to compare
            // against.
            initialUrl = url;
            webView.loadUrl(url);// 加载链接
            // Started after loadUrl; the first check runs 50 ms later and then every 100 ms.
            startPolling();// 启动轮询
        } else {
            dismiss();
        }
        return rootView;
    }

    /**
     * setAcceptCookie applies process-wide through the CookieManager singleton, while third-party
     * acceptance is set only for the given WebView; setupWebView sets both inline and then calls
     * this method again with the same values.
     */
    public final void enableCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop a CookieSyncManager instance has to exist for cookie syncing; from
        // Lollipop on, third-party cookies are switched on per WebView instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Must run before loadUrl so the settings, user agent and PageWebViewClient apply to the first
     * load.
     */
    public final void setupWebView() {
        WebView mapWebView = webView;
        mapWebView.clearFocus();
        final WebSettings settings = mapWebView.getSettings();
        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);// 隐藏屏幕内缩放控制组件，但功能仍在使用
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(
                true);
        settings.setBuiltInZoomControls(true);// 设置是否开启缩放控件
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(
                true);// true为缩小内容以适合WebView宽度
        settings.setSavePassword(true);// 设置是否记忆密码
        settings.setSaveFormData(true);// 设置是否保存表单数据
        settings.setJavaScriptEnabled(true);
        // Fixes text scaling at 100% so the page layout does not follow the system font-size
        // setting.
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);// 是否允许多窗口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTPS pages load HTTP subresources on Lollipop and later instead of blocking
            // them.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File-URL pages cannot read other files or cross-origin content, even though general
            // file access is allowed above.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(false);// 是否支持通过JS打开新的窗口
        settings.setLoadsImagesAutomatically(true);// 设置WebView是否自动加载图片，默认true
        settings.setAppCacheEnabled(true);// 是否开启APP缓存
        String appCachePath = APP.context.getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);// 设置APP缓存文件的路径
        settings.setDatabaseEnabled(true);// 是否开了数据库缓存
        settings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{},
                new byte[]{}), Context.MODE_PRIVATE).getPath());// 设置定位的数据库路径
        settings.setGeolocationEnabled(true);// 是否开启定位功能
        // Network images stay blocked for this WebView, because nothing in this class turns the
        // flag back off; the dialog only reads the page's address.
        settings.setBlockNetworkImage(true);// 加载页面时阻止网络图片
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mapWebView, true);
        }
        // Replaces the WebView's default user agent with ApiClient.userAgent.
        mapWebView.getSettings().setUserAgentString(ApiClient.userAgent);
        mapWebView.setWebViewClient(new PageWebViewClient());// 设置WebView的客户端
        // Only delegates to the default behaviour; the title is not used here.
        mapWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        enableCookies(webView);
    }

    /**
     * 设置监听
     */
    public void setListener(UrlListener listener) {
        this.listener = listener;
    }

    /**
     * 网页加载监听
     */
    public interface UrlListener {
        /**
         * Called on the main thread with the WebView's address when polling stops; after the
         * timeout this can still equal initialUrl or be null.
         */
        void urlDidChange(String newUrl);
    }

    // 自定义WebViewClient处理页面加载
    public class PageWebViewClient extends WebViewClient {

        /**
         * WebView calls this overload from API 24; older releases call the String overload below,
         * so both apply the same prefix test.
         */
        @RequiresApi(api = 21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView mapWebView, WebResourceRequest request) {
            // Returning true keeps the WebView on its current page for URLs with either decoded
            // prefix; any other URL gets the default handling and loads.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString()
                .startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(mapWebView, request);
        }

        // 网页跳转事件监听
        @Override
        public boolean shouldOverrideUrlLoading(WebView mapWebView, String url) {
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(mapWebView, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returns the default result, so every resource still loads from the network as usual.
            WebResourceResponse response = super.shouldInterceptRequest(view, request);
            return response;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error; the dialog then closes through
            // the poll's timeout unless the address has already changed.
            handler.cancel();
        }
    }

    public final void startPolling() {
        // interval(50, 100 ms) emits 0, 1, 2 … at 50, 150, 250 ms; observeOn delivers each tick on
        // the main thread, where WebView.getUrl and dismiss must be called.
        Observable.interval(50L, 100L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(b -> setSubscription(b))
            .subscribe(t -> checkPageLoaded(t), e -> e.printStackTrace());
    }

    /**
     * Example: a redirect first seen at tick 3 (350 ms) is reported at once; with no redirect,
     * tick 20 at 50 + 20 × 100 = 2050 ms is the first to satisfy times > 19, and whatever getUrl
     * returns is reported.
     */
    private void checkPageLoaded(Long times) throws Exception {
        final String currentUrl = webView.getUrl();
        if ((!TextUtils.isEmpty(currentUrl) && !currentUrl.equals(initialUrl)) || times > 19) {
            if (listener != null) {
                listener.urlDidChange(currentUrl);
            }
            // dismiss does not stop the ticks itself; the subscription is disposed only in
            // onDestroy.
            dismiss();
        }
    }

    private void setSubscription(Disposable item) throws Exception {
        subscription = item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清理rx定时任务
        if (subscription != null) {
            // Disposing first keeps a late tick from reaching the WebView after it is destroyed
            // below.
            subscription.dispose();
        }

        // 清理webview
        if (webView != null) {
            webView.stopLoading();
        }
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        // destroy releases the WebView's native resources; the instance must not be used
        // afterwards.
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Point point =
            ScreenUtil.getRealScreenSize(APP.context);
        // The width is the full point.x and the height is half of point.y, so a 1080 × 2400 screen
        // gives a 1080 × 1200 dialog.
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }
}
