/*
 * Shows a half-screen dialog with a WebView that loads an address built from a prefix supplied by
 * AliNative plus the caller's argument, and watches every resource request the page makes. When a
 * request URL contains a marker string, page loading stops and that same URL is fetched again with
 * HttpUtil on an io thread. The JSON reply is mapped to an SvInfo, which is posted on the EventBus
 * from the main thread before the dialog dismisses itself. Create instances through newInstance,
 * because onCreateView dismisses at once when no arguments are set.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.util.ApiClient;
import app.core.StringDecoder;
import app.util.HttpUtil;
import app.util2.ScreenUtil;

import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

public class HuoShanFragment extends DialogFragment {
    public WebView webView;
    public String url;
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Holds the subscription of the latest fetch started by parseUrl. Each matching request
     * replaces it, so onDestroy disposes only the most recent one.
     */
    public Disposable disposable;


    private void stopWebLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * Must run after webView is found and before loadUrl, because the client installed here is
     * what routes requests to parseUrl.
     */
    public final void setupWebView() {
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合WebView的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.LOAD_NORMAL);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);

        //缓存
        webSettings.setAppCacheEnabled(true);
        String cacheDir = APP.context.getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(cacheDir);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{},
                new byte[]{}), 0).getPath());
        webSettings.setGeolocationEnabled(true);
        // Images are not fetched from the network, while scripts and the other requests the
        // interception depends on still load.
        webSettings.setBlockNetworkImage(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Below API 21 a CookieSyncManager has to exist before cookies are used; from API 21 on,
        // CookieManager syncs by itself.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // The user agent is replaced by the ApiClient.baseUrl value, so the page receives that
        // string as its UA header.
        webView.getSettings().setUserAgentString(ApiClient.baseUrl);

        // Without this client no request reaches parseUrl and no result is ever posted.
        webView.setWebViewClient(new HuoShanWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        setupCookies(webView);
    }

    /**
     * Applies the same cookie rules as setupWebView to the given view. Third-party cookies are set
     * only on API 21 and above, where the per-view call exists.
     */
    public final void setupCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Static bridge the inner client uses to reach parseUrl on its owning fragment.
     */
    public static void interceptUrl(HuoShanFragment quickMerger, String url) {
        quickMerger.parseUrl(url);
    }

    private void setDisposable(Disposable disposable) throws Exception {
        HuoShanFragment.this.disposable = disposable;
    }

    /**
     * Runs on the main thread because of observeOn in parseUrl. The result is posted first and the
     * dialog is dismissed after that.
     */
    private void postResultAndDismiss(SvInfo t) throws Exception {
        EventBus.getDefault().post(t);
        HuoShanFragment.this.dismiss();
    }

    public class HuoShanWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling on any SSL error makes a request with a certificate problem fail instead
            // of loading.
            handler.cancel();
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            // WebView calls this off the UI thread for every resource, including subresources.
            // Returning the default null response lets the WebView load the request itself after
            // parseUrl has seen its URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                HuoShanFragment.interceptUrl(HuoShanFragment.this, url);
            }
            return super.shouldInterceptRequest(webView, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String loadUrl = request.getUrl().toString();
            // Returning true drops navigations whose URL does not start with the decoded prefix;
            // matching ones get default handling.
            if (!loadUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webView, request);
            }
        }
    }


    public static HuoShanFragment newInstance(String url) {
        Bundle args = new Bundle();
        // The argument is kept in the fragment's arguments so it survives re-creation, and
        // onCreateView reads it back under the same decoded key.
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        HuoShanFragment fragment = new HuoShanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A window feature has to be requested before content is added, so these calls come before
        // inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        webView = view.findViewById(R.id.webview);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String hex = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            AliNative aliNative = new AliNative();
            // The loaded address is the trimmed AliNative string followed by the argument
            // unchanged; a prefix "p/" and argument "42" give "p/42".
            url = aliNative.getStr().trim();
            url += hex;
            setupWebView();
            webView.loadUrl(url);
        } else {
            // With no arguments there is nothing to load, so the dialog closes; the inflated view
            // is still returned.
            dismiss();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a fetch that is still running, so postResultAndDismiss is not called on
        // a destroyed fragment.
        if (disposable != null) {
            disposable.dispose();
        }
        if (webView != null) {
            webView.stopLoading();
        }
        // clearCache(true) also deletes disk files, and that disk cache is shared by every WebView
        // in the app.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full real screen width, half its height; a 1080x2400 screen gives a 1080x1200 window.
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }

    /**
     * Runs on the WebView's request thread for every resource request. Only URLs containing the
     * marker start any work.
     */
    public final void parseUrl(String url) {
        if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // WebView methods have to be called on the UI thread, so stopLoading is posted there
            // from this request thread.
            getActivity().runOnUiThread(() -> stopWebLoading());
            // fetch the intercepted request ourselves and read the video info from its JSON
            Observable.just(url)
                    .map(s -> {
                        // The intercepted URL is requested again by the app itself; the WebView's
                        // own response is not read.
                        String string = HttpUtil.fetch(s, false);
                        SvInfo svInfo = new SvInfo();
                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            // Only code 0 fills the SvInfo. Another code, a non-JSON body, or a
                            // missing nested object leaves a blank SvInfo that is still posted; a
                            // missing object makes optJSONObject return null, and the chained call
                            // then throws into the catch below.
                            if (code == 0) {
                                JSONObject videoObject = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}))
                                        .optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                String vurl = videoObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                String cover = videoObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                svInfo.setCover(cover);
                                svInfo.setTitle("");
                                svInfo.setVideoUrl(vurl);
                                // The status code is set only on this path.
                                svInfo.setStatusCode(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return svInfo;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> setDisposable(disposable))
                    .subscribe(t -> postResultAndDismiss(t));
        }

    }
}
