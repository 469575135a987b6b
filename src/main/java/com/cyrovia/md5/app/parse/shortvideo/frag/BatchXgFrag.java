/*
 * Loads a page in a WebView, scrolls it down on a timer, and watches its outgoing requests. When
 * one request matches the decoded URL and method tests, scrolling stops and loadBatchData replays
 * that request outside the WebView, with the captured headers, through fetchPages. fetchPages
 * steps an offset query parameter page by page, appends each entry to the shared items list as a
 * StringTriple, and posts the whole list on EventBus after every page. Separately, the JavaScript
 * bridge receives page HTML, selects entries with XPath and posts them as a PageResult.
 * dataLoading lets at most one batch fetch start per fragment instance.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.rx.lifecycle.RxLifecycleUtils;
import app.util.ApiClient;
import app.util.DisplayUtil;
import app.util.HttpUtil;
import app.core.StringDecoder;
import app.calc.JsonRecordStore;
import app.shared.core.ui.parse.model.PageResult;
import app.parse.model.StringTriple;
import app.util.ToastUtils;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import us.codecraft.xsoup.Xsoup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;
import com.trello.rxlifecycle3.components.support.RxFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class BatchXgFrag extends RxFragment {
    /**
     * Tag for the per-page response log in fetchPages.
     */
    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public WebView webView;
    public Handler handler = new Handler();
    public String url;
    /**
     * Set to true once in shouldInterceptRequest and never reset in this class, so later matching
     * requests are ignored.
     */
    public boolean dataLoading = false;
    public Disposable subscription;
    public Runnable scrollRunnable;
    /**
     * Grows across all pages of a fetch, and this same list object is posted after each page, so
     * subscribers receive the accumulated list rather than one page.
     */
    public List<StringTriple> items = new LinkedList<>();
    public int lastCount = -1; //上次视频数量
    public long lastTime = -1; //上次加载视频列表时间

    /**
     * WebView methods must be called on the UI thread, so loadBatchData posts this through
     * runOnUiThread.
     */
    private void stopWebLoading() {
        webView.stopLoading();
    }

    /**
     * Sleeps and makes blocking HTTP calls for every page, and reports progress only through the
     * emitter and EventBus.
     */
    private void fetchPages(Map<String, String> headersMap, String url, ObservableEmitter<String> emitter) throws Exception {
        // Adds or overwrites one header before the map is turned into the okhttp Headers used for
        // every page.
        headersMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));

        // Page size and current cursor are read from the intercepted URL's own query parameters.
        String pageCountValue = Uri.parse(url).getQueryParameter(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String cursorValue = Uri.parse(url).getQueryParameter(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Fallback used when the page-size parameter is missing or not a number, since
        // Integer.valueOf then throws NumberFormatException, which is caught here.
        int pageSize = 30;
        try {
            pageSize = Integer.valueOf(pageCountValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Headers headerConfig = Headers.of(headersMap);
        // Fetches at most 1500 pages, waiting 120 ms before each request.
        for (int i = 0; i < 1500; i++) {
            Thread.sleep(120);
            // Replaces the first occurrence of one decoded prefix plus the original cursor with
            // another decoded prefix plus i*pageSize. With pageSize 30, the offsets are 0, 30 and
            // 60, so even the first request uses offset 0, not the original cursor.
            String xgUrl = url.replaceFirst(StringDecoder.decode(new byte[]{}, new byte[]{}) + cursorValue, StringDecoder.decode(new byte[]{}, new byte[]{}) + (i * pageSize));
            String jsonBody = HttpUtil.fetchWithBody(xgUrl, true, headerConfig);
            Log.w(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}) + jsonBody);
            // If the outer object is absent, optJSONObject returns null and the chained call
            // throws. Observable.create turns that into onError, which loadBatchData only prints.
            JSONArray jsonArray = (new JSONObject(jsonBody)).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject oneItem = jsonArray.optJSONObject(j);
                    // optString yields an empty string for missing keys, so a triple can hold
                    // empty fields. The second value comes from a nested object.
                    String firstValue = oneItem.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String thirdValue = oneItem.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String secondValue = oneItem.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                    StringTriple eItem = new StringTriple();
                    eItem.third = thirdValue;
                    eItem.second = secondValue;
                    eItem.first = firstValue;
                    items.add(eItem);
                }

                // Posted after every non-empty page, not just once at the end.
                EventBus.getDefault().post(items);

                // A page shorter than the requested size is treated as the last one. For example,
                // size 30 with 12 entries emits this body and stops. The raw parameter is compared
                // here, not the fallback pageSize.
                if (jsonArray.length() < Integer.valueOf(pageCountValue)) { //当前page没有拿到足够多的，则本次数据请求结束
                    // Emitted before the break so this last body still reaches the subscriber
                    // ahead of onComplete.
                    emitter.onNext(jsonBody);
                    break;
                }

                emitter.onNext(jsonBody);
            } else {
                // A missing or empty array ends paging without emitting that body.
                break;
            }
        }
        // Reached after any break or after all 1500 pages.
        emitter.onComplete();
    }

    /**
     * Enables cookies, including third-party cookies for this WebView, and creates the
     * CookieSyncManager that older platforms need.
     */
    public final void setupCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public final void setupWebView() {
        WebView webview = webView;
        webview.clearFocus();
        WebSettings webViewSettings = webview.getSettings();

        //暴露showSource方法给js调用
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webViewSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        webViewSettings.setPluginState(WebSettings.PluginState.ON);

        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setAllowFileAccess(true);//设置可以访问文件
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setSupportZoom(true);//支持缩放，默认为true。是下面那个的前提。
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

        webViewSettings.setBuiltInZoomControls(true);//设置支持缩放
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setSavePassword(true);
        webViewSettings.setSaveFormData(true);//保存表单数据
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setTextZoom(100);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webViewSettings.setMediaPlaybackRequiresUserGesture(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewSettings.setAllowFileAccessFromFileURLs(false);
            webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);//不允许js直接打开窗口，如window.open()，默认为false
        webViewSettings.setLoadsImagesAutomatically(true); //图片自动加载
        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        webViewSettings.setDatabaseEnabled(true);  //是否启用数据库
        webViewSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());//设置位置信息数据库路径
        webViewSettings.setGeolocationEnabled(true);
        webViewSettings.setBlockNetworkImage(false); //默认是false

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Replaces the WebView's default user agent with the one held by ApiClient.
        String dyUserAgent = ApiClient.userAgent;
        webview.getSettings().setUserAgentString(dyUserAgent);
        // BatchWebViewClient restarts scrolling on page finish and starts the batch fetch on
        // interception.
        webview.setWebViewClient(new BatchWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        setupCookies(webView);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the fragment's lifetime. onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch_dy, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        if (getArguments() != null) {
            // The address is the trimmed AliNative string followed by the argument value. Without
            // arguments, the WebView is neither configured nor loaded, but the toast still shows.
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            url = new AliNative().getStr().trim() + url;
            setupWebView();
            webView.loadUrl(url);
        }
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removes the pending scroll callback so the loop cannot run against a destroyed WebView.
        if (handler!=null&&scrollRunnable!=null){
            handler.removeCallbacks(scrollRunnable);
        }
        if (null != webView) {
            webView.stopLoading();
        }
        if (null != subscription) {
            subscription.dispose();
            subscription = null;
        }
        // Clears cache, history and form data before destroy, because the WebView is unusable
        // afterwards.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }


    public final void startAutoScroll() {
        // Cancels any earlier loop so repeated onPageFinished calls do not stack scroll loops. On
        // the first call scrollRunnable is null, which removeCallbacks ignores.
        handler.removeCallbacks(scrollRunnable);
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Scrolls one screen height down, first after 300 ms and then every 500 ms, until
                // it is removed by interception or onDestroy.
                webView.scrollBy(0, DisplayUtil.getScreenHeight(APP.context));
                handler.postDelayed(this, 100 * 5);
            }
        };
        handler.postDelayed(scrollRunnable, 300);
    }


    public final void loadBatchData(String url, Map<String, String> headers) {
        // shouldInterceptRequest, the caller, runs off the UI thread, so the stop is posted to the
        // UI thread.
        getActivity().runOnUiThread(() -> stopWebLoading());
        // fetchPages runs only on subscription, and the lifecycle transformer ties the stream to
        // this fragment.
        Observable<String> obs = Observable.create(emitter -> fetchPages(headers, url, emitter));
        // Emitted bodies are ignored here, because results travel through EventBus. Errors are
        // only printed.
        obs.compose(RxLifecycleUtils.bindAutoTransformer(BatchXgFrag.this)).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {

            }
        }, Throwable::printStackTrace);
    }

    /**
     * WebView calls bridge methods on a background thread, not the UI thread, so lastCount and
     * lastTime are written from there.
     */
    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Document dom = Jsoup.parse(html, StringDecoder.decode(new byte[]{}, new byte[]{}));
            // This local list shadows the fragment's items field and holds the selected elements
            // of this HTML only.
            ArrayList<Element> items = Xsoup.select(dom, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements();
            String selectedText = Xsoup.select(dom, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
            Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + items.size() + StringDecoder.decode(new byte[]{}, new byte[]{}) + selectedText);
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + items.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Records the highest element count seen and when it last grew. Counts 10, 25, 25
            // leave lastCount at 25, with the time of the second call.
            if (items.size()>lastCount)
            {
                lastCount = items.size();
                lastTime = System.currentTimeMillis();
            }
            try {

                List<JSONObject> mList = new LinkedList<>();
                for (int i = 0; i < items.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    Element h = items.get(i);
                    String firstValue = Xsoup.select(h, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    // Elements with an empty first value are skipped, so mList can be shorter than
                    // items.size().
                    if (TextUtils.isEmpty(firstValue))
                        continue;
                    jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), firstValue);
                    String secondValue = Xsoup.select(h, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), secondValue);
                    String thirdValue = Xsoup.select(h, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), thirdValue);
                    mList.add(jsonObject);
                }
                // Posted on every call, even when mList is empty.
                PageResult parseResult = new PageResult();
                parseResult.items = mList;
                EventBus.getDefault().post(parseResult);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public class BatchWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page, including later navigations, restarts the scroll loop.
            startAutoScroll();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); //证书校验失败时不继续加载
        }


        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // URLs starting with either decoded prefix are consumed by returning true, so the
            // WebView does not navigate to them. All other URLs get the default handling.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                return true;
            return super.shouldOverrideUrlLoading(view, request);
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebResourceRequest accessors exist only from Lollipop, so older platforms never
            // start a batch fetch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final String pageUrl = request.getUrl().toString();
                // The URL substring test and JsonRecordStore.isFeatureEnabled must both pass.
                if (pageUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) && JsonRecordStore.isFeatureEnabled()) {
                    String method = request.getMethod();
                    // The method test ignores case, and the URL must also start with the decoded
                    // prefix while no fetch has begun.
                    if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(method) && pageUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && !dataLoading) {
                        //拦截到列表请求后停止滚动，改为直接分页拉取
                        dataLoading = true;
                        handler.removeCallbacks(scrollRunnable);
                        // These request headers are reused unchanged, apart from the one added in
                        // fetchPages, for every page request.
                        Map<String, String> headers = request.getRequestHeaders();
                        loadBatchData(pageUrl, headers);
                    }
                }
            }
            // Always returns the default response, so the intercepted request itself still
            // proceeds inside the WebView.
            return super.shouldInterceptRequest(view, request);
        }
    }

}
