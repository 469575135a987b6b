/*
 * Shows a half-height dialog holding a WebView that loads an address built from a decoded argument
 * with a trimmed AliNative prefix, then scrolls the page to collect links from its HTML. Each
 * finished page restarts a handler loop that scrolls one screen every 800 ms and evaluates a
 * decoded script. The page can call back into showSource through the JavaScript interface
 * registered in initWebView. showSource pulls links with an Xsoup query, cuts ids out of a query
 * parameter, and posts both lists on EventBus as a BatchResult. Collection ends once the link
 * count has stayed the same for more than four seconds, which stops the loop and dismisses the
 * dialog.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import app.util.ApiClient;
import app.util.DisplayUtil;
import app.util.ToastUtils;
import app.core.StringDecoder;
import app.shared.core.ui.parse.model.BatchResult;
import app.util2.ScreenUtil;

import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.List;

public class BatchKsFragment extends DialogFragment {
    public WebView webView;
    public static final String DEFAULT_TEXT = StringDecoder.decode(new byte[]{}, new byte[]{});
    public Handler handler = new Handler();
    /**
     * The current scroll-loop task is kept here so it can be removed before a new loop starts,
     * when collection ends, and in onDestroy.
     */
    public Runnable scrollRunnable;
    public String url;
    /**
     * lastChangeTime and lastCount record when the collected link count last grew. Both start at
     * -1, so the first showSource call, with a count of zero or more, counts as growth.
     */
    public long lastChangeTime = -1;
    public int lastCount = -1;
    public Disposable disposable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no title bar and outside touches ignored, the dialog stays open until collection
        // ends or it is dismissed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        webView = view.findViewById(R.id.webview);
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            AliNative aliNative = new AliNative();
            // initWebView must run before loadUrl so the interface, settings and clients are in
            // place for the first page.
            url = aliNative.getStr().trim() + url;
            initWebView();
            webView.loadUrl(url);
        } else {
            // Without arguments there is no address to load, so the dialog closes at once.
            dismiss();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scroll loop is removed first so that no queued tick runs against a WebView that is
        // about to be destroyed.
        if (handler != null && scrollRunnable != null) {
            handler.removeCallbacks(scrollRunnable);
        }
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

    public final void startScrolling() {
        // Removing the previous task keeps repeated page finishes from running several loops at
        // once.
        handler.removeCallbacks(scrollRunnable);
        scrollRunnable = new Runnable() {  //开启滚动
            @Override
            public void run() {
                // Each tick scrolls down one screen height (for example 2340 px on a 2340 px tall
                // screen) and reposts itself 800 ms later, so the loop runs until it is removed.
                // The script's callback discards its result.
                int screenHeight = DisplayUtil.getScreenHeight(APP.context);
                webView.scrollBy(0, screenHeight);
                handler.postDelayed(this, 800);
                webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), s -> {

                });
            }
        };
        // The first tick runs 200 ms after the loop starts.
        handler.postDelayed(scrollRunnable, 200);
    }

    /**
     * This bridge object is exposed to page script, and WebView calls its methods on a background
     * thread rather than the main thread.
     */
    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // A decoded Xsoup expression is applied to the HTML, giving one string per matched
            // node, and each string is parsed as a URL.
            List<String> result = Xsoup.select(html,
                    StringDecoder.decode(new byte[]{}, new byte[]{})).list();
            List<String> ids = new ArrayList<>();
            if (result != null && result.size() > 0) {
                for (String url :
                        result) {
                    // An id is kept only when the decoded query parameter exists and contains the
                    // decoded marker. The part before the first marker is stored, so a link whose
                    // parameter lacks the marker adds nothing to ids.
                    Uri uri = Uri.parse(url);
                    String pcId = uri.getQueryParameter(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    if (pcId != null) {
                        if (pcId.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            pcId = pcId.substring(0, pcId.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
                            ids.add(pcId);
                        }
                    }
                }
            }
            // The full lists are posted on every call, so subscribers receive the whole growing
            // set each time, not just the new links.
            BatchResult event = new BatchResult();
            event.imageUrls = result;
            event.contentUrls = ids;
            EventBus.getDefault().post(event);
            long nowTime = System.currentTimeMillis();
            // For example, 12 links at time 0 counts as growth. Later calls still at 12 do nothing
            // until one arrives more than 4000 ms after that, which removes the loop, shows the
            // total and closes the dialog. A count smaller than before matches neither branch.
            if (result.size() == lastCount && (nowTime - lastChangeTime) > 4000) {
                if (scrollRunnable != null && handler != null)
                    handler.removeCallbacks(scrollRunnable);
                ToastUtils.showShort(result.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // dismissAllowingStateLoss lets the dialog close even after the host's state has
                // been saved.
                dismissAllowingStateLoss();
            } else if (result.size() > lastCount) {
                lastChangeTime = nowTime;
                lastCount = result.size();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + result.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }

    }

    /**
     * The page bridge is registered before any load, then settings, cookies and both clients are
     * configured.
     */
    public final void initWebView() {
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));

        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));//设置字符编码
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//是否缓存
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true); //自适应屏幕
        webSettings.setAllowFileAccess(true); //可以读取文件缓存
        webSettings.setAllowContentAccess(true);

        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        // 多窗口
        webSettings.setSupportMultipleWindows(true);
        // Mixed content mode only exists from API 21, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // 是否允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        // 数据库缓存
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(APP.context.getDir(
                StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());
        // 定位
        webSettings.setGeolocationEnabled(true);
        // 图片阻止加载
        webSettings.setBlockNetworkImage(false);
        configureCookies(webView);//同步Cookies
        webView.getSettings().setUserAgentString(ApiClient.baseUrl);
        // PageClient restarts scrolling on every page finish and restricts which URLs the view may
        // navigate to.
        webView.setWebViewClient(new PageClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        configureCookies(webView);
    }

    /**
     * Enables first-party cookies and, on API 21 and above, third-party cookies for the given
     * view. Below API 21, CookieSyncManager must be created before cookies are used.
     */
    public final void configureCookies(WebView view) {
        // 使用CookieManager 这个类来和WebViews实现Cookie同步
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        // 接受第一方Cookies设置
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 接受第三方Cookies;
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }
    }

    public class PageClient extends WebViewClient {

        public PageClient() {

        }

        /**
         * A navigation whose URL does not start with the decoded prefix is dropped by returning
         * true, so the view stays on allowed pages. This overload exists only from API 21.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page, including pages reached by redirects, restarts the scroll loop.
            startScrolling();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Each request is only handed to interceptRequest. Returning the default response lets
            // every load go ahead unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                interceptRequest(request);
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling means a page whose certificate check fails is not loaded.
            handler.cancel();
        }

    }

    public final void interceptRequest(WebResourceRequest request) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized in onResume, once it exists: full real screen width and half the
        // height, so 1080 x 2400 gives a 1080 x 1200 window.
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        //注意 高度写成一半
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }
}
