/*
 * Shows a dialog holding a WebView that loads a page and watches the requests it makes, in order
 * to extract a video address. newInstance stores the url in the arguments, and onCreateView
 * prefixes it with AliNative().getStr(), configures the WebView and loads it. Each resource
 * request passes through XgWebViewClient.shouldInterceptRequest into parseUrl. For a matching URL,
 * parseUrl stops the page and fetches that URL as JSON on an io thread. The resulting SvInfo is
 * posted on the default EventBus and the dialog closes. pageTitle is written by the Chrome client
 * and read by the parser.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.core.StringDecoder;
import app.util.ApiClient;
import app.util.HttpUtil;
import app.util.ToastUtils;
import app.util2.ScreenUtil;

import android.content.Context;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

public class XgFragment extends DialogFragment {

    public static final String DEFAULT_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Full address loaded into the WebView: the argument value with the AliNative prefix prepended
     * in onCreateView.
     */
    public String url;

    public WebView webView;
    /**
     * Latest trimmed page title. parseVideoInfo copies it into the result, so the title stays
     * empty if the JSON arrives before the page reports a title.
     */
    public String pageTitle = "";

    /**
     * Fragments are recreated through their no-argument constructor, so the url travels in the
     * arguments Bundle and is read back under the same key in onCreateView.
     */
    public static XgFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        XgFragment fragment = new XgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cookies are accepted, including third-party cookies for this WebView on API 21 and up. Below
     * API 21, the CookieSyncManager used by older releases is also created.
     */
    public final void configureCookies(WebView webView) {
        CookieManager instance = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(APP.context);
        }
        instance.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            instance.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Must run before loadUrl, since it installs both clients that drive the parsing.
     */
    public final void setupWebView() {
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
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
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        /*
         * 5.0以上开启混合模式加载
         */

        if (Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }



        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);

        //启用缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());
        //开启地理位置支持
        webSettings.setGeolocationEnabled(true);

        // Network images are not downloaded; the cover address comes from the JSON instead.
        webSettings.setBlockNetworkImage(true);
        configureCookies(webView);
        // Replaces the WebView's default user agent with the value held in ApiClient.baseUrl.
        webView.getSettings().setUserAgentString(ApiClient.baseUrl);
        webView.setWebViewClient(new XgWebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // One marker is removed from the title. If a second marker is present, only the
                // text after its first occurrence is kept; the +1 skips exactly one character
                // after it.
                if (title != null) {
                    pageTitle = title.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                    if (pageTitle.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        pageTitle = pageTitle.substring(pageTitle.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
                    }
                }
                Log.i(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + title);
            }
        });
        configureCookies(webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A window feature must be requested before the dialog sets its content, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        // Without arguments there is no address to load, so the dialog closes at once and the
        // WebView is never configured.
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            url = new AliNative().getStr().trim() + url;
            setupWebView();
            webView.loadUrl(url);
        } else {
            dismiss();
        }
        return view;
    }

    /**
     * Disposing the pending parse keeps its result from being posted after the fragment is gone;
     * the WebView is then stopped and released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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

    /**
     * Sizing happens here because the dialog window exists only once it is shown. It uses full
     * screen width and half the real height; for example, a 1080x2340 screen gives a 1080x1170
     * dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        Point size = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow().setLayout(size.x, size.y / 2);
    }

    private void stopWebLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }


    /**
     * Called from shouldInterceptRequest on a WebView background thread, so stopLoading is posted
     * to the UI thread. Each matching request starts its own fetch, and disposable keeps only the
     * latest subscription.
     */
    public final void parseUrl(String url) {
        if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            getActivity().runOnUiThread(() -> stopWebLoading());
            Observable.just(url)
                    .map(url1 -> parseVideoInfo(url1))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> setDisposable(disposable))
                    .subscribe(videoInfo -> postVideoInfo(videoInfo), throwable -> ToastUtils.showShort(throwable.getMessage()));
        }
    }

    /**
     * Runs on an io thread. The URL is rewritten by two replacements and then fetched. JSON or
     * Base64 failures are caught and logged, and an SvInfo with only default values is returned.
     * Exceptions thrown by HttpUtil.fetch reach the subscriber and become a toast.
     */
    private SvInfo parseVideoInfo(String url) throws Exception {
        url = url.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        url = url.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");

        String html = HttpUtil.fetch(url,false);
        SvInfo videoInfo = new SvInfo();
        try {
            JSONObject jsonObject = new JSONObject(html);
            // optInt yields 0 for a missing key, so a response without this status field also
            // takes the success path.
            if (jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) == 0) {
                JSONObject item = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String title = pageTitle;
                JSONObject videoData = item.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // try the preferred entry first, then fall back to the alternatives
                JSONObject urlHolder = videoData.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (urlHolder == null) {
                    urlHolder = videoData.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                String videoStr = (urlHolder == null
                        ? videoData.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        : urlHolder)
                        .optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // The address arrives Base64-encoded. If the named charset is unsupported, the
                // exception is only printed and the still-encoded text is used as the URL.
                byte[] bytes = Base64.decode(videoStr, Base64.DEFAULT);
                try {
                    videoStr = new String(bytes, StringDecoder.decode(new byte[]{}, new byte[]{}));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The cover comes from the item object, while the title comes from the page rather
                // than the JSON.
                videoInfo.setCover(item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                videoInfo.setTitle(title);
                videoInfo.setVideoUrl(videoStr);
                videoInfo.setStatusCode(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoInfo;
    }

    /**
     * 取消分析任務
     */
    public Disposable disposable;

    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

    /**
     * Runs on the main thread: subscribers receive the SvInfo first, and then the dialog is
     * dismissed.
     */
    private void postVideoInfo(SvInfo videoInfo) throws Exception {
        EventBus.getDefault().post(videoInfo);
        dismiss();
    }

    public class XgWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load instead of proceeding with it.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                parseUrl(url);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }


}
