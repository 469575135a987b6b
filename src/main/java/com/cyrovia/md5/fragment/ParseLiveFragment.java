/*
 * Shows a dialog that loads a page in a WebView, watches the resource requests the page makes, and
 * passes the first accepted address to other components through EventBus. onCreateView runs
 * inflateViews, which also configures the WebView and its clients, then initListener, then
 * initData. initData reads the argument address, loads it and starts a 23-second timer.
 * LiveWebViewClient hands each request to checkRequest on the main thread, and the first one that
 * passes fills sniffedUrls and calls postResultAndDismiss. The timer calls the same method if
 * nothing was accepted by then. sniffedUrls, title and disposable are shared by these callbacks
 * and by onDestroy.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util2.ScreenUtil;
import app.util2.SignatureChecker;
import app.util2.UrlUtils;
import app.util.ApiClient;

import android.content.Context;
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
import android.widget.CheckBox;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseLiveFragment extends DialogFragment {


    /**
     * Tag passed to the log calls in postResultAndDismiss and checkRequest.
     */
    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Filled from the fragment arguments in initData, then loaded into the WebView.
     */
    public String url;
    public CheckBox checkBox;
    public WebView webView;
    /**
     * Set by the chrome client's onReceivedTitle and sent with the event; it is still null if the
     * page reported no title before the result was posted.
     */
    public String title;

    /**
     * Holds the timeout subscription, captured in doOnSubscribe, so onDestroy can cancel it.
     */
    public Disposable disposable;

    public View rootView;
    /**
     * Only the first entry is ever posted, and checkRequest adds to it only while it is empty.
     */
    public ArrayList<String> sniffedUrls = new ArrayList<>();

    /**
     * 创建实例
     *
     * @param url 网站地址
     * @return 实例
     */
    public static ParseLiveFragment newInstance(String url) {
        Bundle arg = new Bundle();
        // This key must match the one initData reads at the argument lookup.
        arg.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        ParseLiveFragment fragment = new ParseLiveFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * 按规则从地址中提取匹配部分，去重后加入列表
     *
     * @param url         嗅探到的地址
     * @param sniffedUrls 结果列表
     */
    public final void addSniffedUrl(String url, List<String> sniffedUrls) {
        // The address is rewritten only if it passes isValidName, contains the marker at an index
        // above 0, and the pattern matches the text from that marker onward with a match that also
        // passes isValidName; in every other case the address is added unchanged. A marker at
        // index 0 is skipped because indexOf must be greater than 0.
        if (AppUtils.isValidName(url)) {
            if (url.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0) {
                String urlItem = url.substring(url.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
                Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Matcher m = p.matcher(urlItem);
                if (m.find()) {
                    String foundUrl = m.group();
                    if (AppUtils.isValidName(foundUrl)) {
                        url = foundUrl;
                    }
                }
            }
        }
        // The containment check keeps the list free of duplicates.
        if (!sniffedUrls.contains(url)) {
            sniffedUrls.add(url);
        }
    }

    /**
     * Dismisses first and then posts the first entry with the current title; an empty list posts
     * nothing, so a timeout with no hit only closes the dialog.
     */
    public final void postResultAndDismiss() {
        SignatureChecker.logError(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + sniffedUrls);
        dismiss();
        if (sniffedUrls.size() > 0) {
            EventBus.getDefault().post(new ParseLiveEvent(sniffedUrls.get(0), title));
        }

    }

    public final void configureCookies(WebView webView) {
        final CookieManager c = CookieManager.getInstance();

        // Before Lollipop the CookieSyncManager instance must exist before cookies are used; from
        // Lollipop on, third-party cookies are enabled per WebView instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }

        c.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            c.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Must run before initListener and initData, which use rootView and checkBox, and it wires the
     * WebView clients before anything is loaded.
     */
    public final void inflateViews(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_parse_video, container, false);
        webView = rootView.findViewById(R.id.webview);
        checkBox = rootView.findViewById(R.id.checkbox);
        configureWebView();
    }

    public final void configureWebView() {
        webView.clearFocus();
        @SuppressWarnings("deprecation")
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        //设置 缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        //设置支持缩放;
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // 设置支持文件流
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        // 设置支持文件流
        settings.setAllowContentAccess(true);
        //页面自适应手机屏幕
        settings.setLoadWithOverviewMode(true);
        //用WebView显示图片，可使用这个参数 设置网页布局类型：
        settings.setUseWideViewPort(true);
        //缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        //设置是否支持js
        settings.setJavaScriptEnabled(true);
        // 设置字体默认缩放大小
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 播放视频需要用户手势
            settings.setMediaPlaybackRequiresUserGesture(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setLoadsImagesAutomatically(true);
        //设置缓存
        settings.setAppCacheEnabled(true);
        String cachePath = APP.context.getCacheDir().getAbsolutePath();
        settings.setAppCachePath(cachePath);

        settings.setDatabaseEnabled(true);

        settings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());

        //启用 WebView 的地理位置 API
        settings.setGeolocationEnabled(true);
        // Images are not fetched from the network even though automatic image loading is on, so
        // pages load without their pictures.
        settings.setBlockNetworkImage(true);
        //处理cookie
        configureCookies(webView);
        // Uses the same user agent string as ApiClient.
        webView.getSettings().setUserAgentString(ApiClient.userAgent);
        webView.setWebViewClient(new LiveWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String titleStr) {
                super.onReceivedTitle(view, titleStr);
                // Kept so postResultAndDismiss can send the page title with the address.
                title = titleStr;
            }

        });
        configureCookies(webView);
    }

    public final void initData() {
        // Reads the saved switch state, defaulting to checked; initListener writes the same key
        // when the box changes.
        boolean isChecked = (boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        checkBox.setChecked(isChecked);
        Bundle bundle = getArguments();
        url = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

        loadUrl(url);
        // Loading has already started; an address that fails isValidUrl only hides the switch row.
        if (!UrlUtils.isValidUrl(url)) {
            rootView.findViewById(R.id.switchLl).setVisibility(View.GONE);
        }
        // The timeout starts only after the load is requested, so the page gets the full 23
        // seconds.
        startTimeout();
    }

    public final void initListener() {
        rootView.findViewById(R.id.closeIv).setOnClickListener(v -> dismiss());

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog content is set, so this comes
        // before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        inflateViews(inflater, container);
        initListener();
        initData();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the timer stops it from calling postResultAndDismiss after the fragment is
        // destroyed.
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
        Point size = ScreenUtil.getRealScreenSize(APP.context);
        // Full screen width and half the real height, e.g. a 1080x2340 screen gives a 1080x1170
        // dialog.
        getDialog().getWindow().setLayout(size.x, size.y / 2);
    }

    public final void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Runs on the main thread via view.post, so sniffedUrls is only touched there; addresses
     * without the expected prefix are ignored.
     */
    public final void checkRequest(WebResourceRequest request) {
        String sniffedUrl = request.getUrl().toString();
        if (!sniffedUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return;
        }

        // True when the named header is absent or empty; the log line prints its negation.
        boolean isRequest = TextUtils.isEmpty(request.getRequestHeaders().get(StringDecoder.decode(new byte[]{}, new byte[]{})));
        SignatureChecker.logDebug(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + sniffedUrl + StringDecoder.decode(new byte[]{}, new byte[]{}) + !isRequest);
        boolean isSniffed = AppUtils.isValidName(sniffedUrl) || AppUtils.isValidText(sniffedUrl);
        // Only the first accepted address is used; once the list is non-empty, later requests are
        // logged but not added.
        if (isSniffed && sniffedUrls.isEmpty()) {
            addSniffedUrl(sniffedUrl, sniffedUrls);
            postResultAndDismiss();
        }
    }

    // 23 秒后提交已嗅探的结果并关闭
    public final void startTimeout() {
        // The delay runs on the io scheduler and fires on the main thread, where dismiss and the
        // post are allowed.
        Observable.timer(23, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(timer -> setDisposable(timer))

                .subscribe(value -> onTimerFired(value), error -> error.printStackTrace());
    }

    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

    private void onTimerFired(Object value) throws Exception {
        postResultAndDismiss();
    }

    public class LiveWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of continuing.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // shouldInterceptRequest is called off the main thread, so the check is posted to the
            // view; getRequestHeaders needs Lollipop, so older devices never sniff and rely on the
            // timeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.post(() -> checkRequest(request));
            }
            // Returning the default response lets every request go through unchanged.
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from navigating to addresses with either prefix;
            // all others load normally.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same rule for the older string-based callback.
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
            ) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
