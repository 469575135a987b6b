/*
 * Shows a half-screen dialog whose WebView loads a page built from a base address, a
 * native-supplied prefix and the URL given to newInstance, then scrapes video details from that
 * page. When the page requests a matching resource, the web client starts a repeating RxJava poll
 * that runs a script in the page on the main thread. The first script result longer than 30
 * characters stops the poll. That result is cleaned and queried with XPath for the title, cover
 * and video links, which are written into the shared SvInfo, and the dialog is dismissed before
 * the SvInfo is posted on EventBus. The disposable field both stops the poll and keeps a second
 * poll from starting.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.core.StringDecoder;
import app.util2.ScreenUtil;
import app.util.ApiClient;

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
import android.webkit.ValueCallback;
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
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SaveFromFrag extends DialogFragment {
    public WebView webView;
    public String url;
    /**
     * Filled in by extractVideoInfo and posted to EventBus as the result.
     */
    public SvInfo info = new SvInfo();
    public String baseUrl = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Set by doOnSubscribe when polling starts and never cleared, so once a poll has started,
     * scheduleParse does nothing more for this fragment.
     */
    public Disposable disposable;

    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * The URL is kept in the arguments Bundle so it survives fragment re-creation, and
     * onCreateView reads it back.
     */
    public static SaveFromFrag newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        SaveFromFrag fragment = new SaveFromFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before Lollipop only the global cookie store is enabled, because per-WebView third-party
     * cookies need API 21.
     */
    public final void enableThirdPartyCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    public final void configureWebView() {
        webView.clearFocus();
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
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
        String appCacheDir = APP.context.getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCacheDir);
        settings.setDatabaseEnabled(true);
        String geolocationDatabasePath = APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), 0).getPath();
        settings.setGeolocationDatabasePath(geolocationDatabasePath);
        settings.setGeolocationEnabled(false);
        // Page images are not downloaded while the page loads.
        settings.setBlockNetworkImage(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Requests go out with the same user agent as ApiClient.
        webView.getSettings().setUserAgentString(ApiClient.userAgent);
        // The custom client refuses bad certificates, blocks navigation to other addresses and
        // starts the poll.
        webView.setWebViewClient(new SaveFromWebClient());
        enableThirdPartyCookies(webView);
    }

    // Polls the page until the injected script yields a result; only one poll runs at a time.
    @SuppressWarnings("CheckResult")
    public final void scheduleParse() {
        // The interval ticks first after 300 ms and then every 400 ms (300, 700, 1100 ms and so
        // on). Each tick is handled on the main thread because WebView calls must run there.
        if (disposable == null)
            Observable.interval(300L, 400L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> setDisposable(disposable))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(time -> extractVideoInfo(time), e -> e.printStackTrace());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog has no title and cannot be closed by tapping outside, so it stays up while
        // the page is scraped.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        webView = view.findViewById(R.id.webview);
        if (getArguments() != null) {
            // The trimmed native string is put in front of the argument, and the result is
            // appended to baseUrl before loading. Without arguments there is nothing to load, so
            // the dialog closes at once.
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            AliNative instance = new AliNative();
            url = instance.getStr().trim() + url;
            configureWebView();
            webView.loadUrl(baseUrl + url);
        } else {
            dismiss();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing first stops further ticks, so no script runs on the WebView after it is
        // destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
        if (webView != null) {
            webView.stopLoading();
        }
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window v = getDialog().getWindow();
        Point p = ScreenUtil.getRealScreenSize(APP.context);
        // Width spans the full real screen and height half of it, so a 1080x2340 screen gives a
        // 1080x1170 dialog.
        v.setLayout(p.x, p.y / 2);
    }

    public class SaveFromWebClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error instead of proceeding.
            handler.cancel();
        }

        // Starts polling once the page issues the matching request.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs on a WebView background thread for every resource request. Each matching
            // request calls scheduleParse, which is ignored once a poll exists. Returning the
            // super result lets the request load normally.
            if (request.getUrl().toString().contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                requestParse(SaveFromFrag.this);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true swallows navigation to any URL without the expected prefix, so the
            // WebView stays on pages that start with it.
            if (!request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

    }

    @SuppressWarnings("CheckResult")
    private void extractVideoInfo(Long time) throws Exception {
        // The script's result arrives JSON-encoded, so a missing page value comes back as the
        // four-character text null.
        webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A short result means the page is not ready yet, and returning leaves the poll
                // running so the next tick tries again. For example, the 4-character null is
                // skipped.
                if (TextUtils.isEmpty(value) || value.length() <= 30) return;
                try {
                    // Stopping the poll first means a later failure in this block does not retry
                    // on the next tick.
                    getDisposable(SaveFromFrag.this).dispose();
                    value = value.replace(StringDecoder.decode(new byte[]{-54, -9, -90, -78, -91, -63}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                            .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    if (value.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && value.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        // When the value is wrapped in the expected start and end markers, one
                        // character is cut from each end.
                        value = value.substring(1, value.length() - 1);
                    }
                    // The XPath queries read the title and cover as single strings and two lists
                    // that are paired by index.
                    String title = Xsoup.select(value, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    String cover = Xsoup.select(value, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    List<String> vList = Xsoup.select(value, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                    List<String> srcList = Xsoup.select(value, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                    info.setStatusCode(0);
                    info.setTitle(title);
                    info.setCover(cover);
                    ArrayList<SimpleEntity> vInfo = new ArrayList<>();
                    ArrayList<String> videoUrlList = new ArrayList<>();
                    // A duplicate link is kept only once, with the source entry at its first
                    // index, and videoUrl ends as the last new link. For example, vList [a, b, a]
                    // with srcList [x, y, z] gives entries (x, a) and (y, b), and videoUrl b.
                    if (vList != null && srcList != null)
                        for (int i = 0; i < vList.size(); i++) {
                            String url = vList.get(i);
                            if (!videoUrlList.contains(url)) {
                                info.setVideoUrl(url);
                                videoUrlList.add(url);
                                vInfo.add(new SimpleEntity(srcList.get(i), url));
                            }
                        }
                    info.setvList(vInfo);
                    // Dismissing before posting closes the dialog before any subscriber handles
                    // the result.
                    SaveFromFrag.this.dismiss();
                    EventBus.getDefault().post(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * These static accessors let the web client and the JavaScript callback reach the fragment's
     * polling state.
     */
    public static void requestParse(SaveFromFrag saveFromFrag) {
        saveFromFrag.scheduleParse();
    }

    public static Disposable getDisposable(SaveFromFrag saveFromFrag) {
        return saveFromFrag.disposable;
    }

    /**
     * Called from doOnSubscribe, which runs before the first tick, so the field is already set
     * when scheduleParse checks it again.
     */
    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

}
