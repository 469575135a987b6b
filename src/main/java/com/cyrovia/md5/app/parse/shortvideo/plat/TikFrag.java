/*
 * Runs a half-height dialog whose WebView loads targetUrl, feeds the fragment's argument URL into
 * that page through a script, and then reads a list of video links from a later page. WebClient
 * drives the process. When targetUrl starts loading, it polls page state every 400 ms. Once that
 * check returns a positive number, it evaluates a script built from the escaped URL. When a later
 * page whose address contains a marker starts, a second poll reads a JSON array of links. Both
 * polls keep their subscriptions in the fields that onDestroy disposes. The filled SvInfo is
 * posted on EventBus right after dismiss().
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.core.StringDecoder;
import app.util2.ScreenUtil;
import app.util.ApiClient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.webkit.ValueCallback;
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

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class TikFrag extends DialogFragment {
    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});
    /**
     * Bound in onCreateView from the inflated layout; every script is evaluated on it, and
     * onDestroy tears it down.
     */
    public WebView webView;
    /**
     * Argument URL with AliNative's trimmed string in front; it is used only as the escaped
     * argument of the script run on the targetUrl page.
     */
    public String url;


    /**
     * Result filled by the WebView callbacks (title, status 0, video URLs) and posted as the
     * EventBus event.
     */
    public SvInfo info = new SvInfo();


    /**
     * Subscription of the link-reading poll; a non-null value also marks that poll as started, so
     * onPageStarted won't start a second one.
     */
    public Disposable disposable;
    /**
     * Page the WebView actually loads; onPageStarted compares each started URL with it to decide
     * when to start the page-state poll.
     */
    public String targetUrl = StringDecoder.decode(new byte[]{},
            new byte[]{});


    /**
     * Subscription of the page-state poll, disposed once the page reports a positive value or the
     * fragment is destroyed.
     */
    public Disposable pollDisposable;


    public TikFrag() {
    }


    /**
     * Stores the URL under the argument key that onCreateView reads back; without arguments the
     * dialog dismisses itself at creation.
     */
    public static TikFrag newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        TikFrag fragment = new TikFrag();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Makes the shared CookieManager accept cookies, and on Lollipop and later also third-party
     * cookies for this WebView; before Lollipop a CookieSyncManager is created first.
     */
    public final void setupCookies(WebView wv) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.createInstance(APP.context);
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(wv, true);
    }


    /**
     * Must run after webView is bound and before loadUrl, since it installs the WebClient whose
     * onPageStarted drives the whole process. Network images are blocked, while JavaScript and DOM
     * storage are on so the evaluated scripts can read the page.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public final void configureWebView() {
        WebView wv = webView;
        wv.clearFocus();
        WebSettings webSetting = wv.getSettings();
        webSetting.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSavePassword(true);
        webSetting.setSaveFormData(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setDomStorageEnabled(true);
        webSetting.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTPS pages load HTTP subresources on Lollipop and later.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSetting.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }

        webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webSetting.setLoadsImagesAutomatically(true);

        // Turn on app level caching
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        // Turn on the database
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{},
                new byte[]{}), Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationEnabled(false);
        // No picture mode
        webSetting.setBlockNetworkImage(true);

        setupCookies(wv);
        // Uses the same user agent string as ApiClient's HTTP requests.
        wv.getSettings().setUserAgentString(ApiClient.userAgent);
        wv.setWebViewClient(new WebClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                //update the title
                super.onReceivedTitle(view, title);
                // Ignores the page title and stores the app name as the result title on each title
                // change.
                info.setTitle(getString(R.string.app_name));
            }
        });
        setupCookies(webView);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to be called before the dialog's content is set, which is why
        // it runs here before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        webView = view.findViewById(R.id.webview);
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

            AliNative aliNative = new AliNative();
            // The trimmed AliNative string goes in front of the argument; for example, " p " and
            // "x" give "px".
            url = aliNative.getStr().trim() + url;

            configureWebView();
            WebView wv = webView;
            // Loads targetUrl, not url; the argument reaches the page only later, through the
            // script that pollPageState runs.
            wv.loadUrl(targetUrl);
        } else {
            // Without arguments there is nothing to parse, so the dialog closes at once.
            dismiss();
        }
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        if (webView != null) {
            webView.stopLoading();
        }
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }


    private static String escapeJsString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '`' || c == '<' || c == '>'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    @Override
    public void onResume() {
        super.onResume();
        Point point = ScreenUtil.getRealScreenSize(APP.context);

        Window window = getDialog().getWindow();
        window.setLayout(point.x,point.y / 2);
    }


    /**
     * Inner class so the callbacks can reach the fragment's fields. It starts the two polls,
     * answers some requests with empty content and limits navigation to one URL prefix.
     */
    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The disposable == null check lets only the first matching page start the link poll,
            // since onPageStarted can fire more than once.
            if (url.contains(StringDecoder.decode(new byte[]{},
                    new byte[]{})) && disposable == null){
                //start it
                Observable.interval(300, 400, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // doOnSubscribe stores the subscription before the first tick, so
                                // parseVideos can dispose it from inside its own callback.
                                setDisposable(disposable);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                parseVideos(aLong);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }else if (url.equals(targetUrl)){
                // The format string receives the escaped argument URL, so the script can embed it
                // in a string literal.
                final String jsCode = String.format(StringDecoder.decode(new byte[]{},
                        new byte[]{}),escapeJsString(TikFrag.this.url));
                // Same timing as the link poll: first tick at 300 ms, then every 400 ms (300, 700,
                // 1100 ms…). The poll subscribes on io and delivers on the main thread, where
                // evaluateJavascript is called.
                Observable.interval(300, 400, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                setPollDisposable(disposable);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                pollPageState(jsCode,aLong);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }
        }

        private void setDisposable(Disposable aDisposable) {
            disposable = aDisposable;
        }

        /**
         * Each tick runs a script and acts only when the result starts with a marker prefix. It
         * then stops the poll, reads the result as a JSON array of URL strings, and turns element
         * i into a SimpleEntity labelled with a prefix plus i+1, so three links are numbered 1, 2
         * and 3. setVideoUrl runs for every element, so the last link is left as the single URL.
         * The poll is disposed before parsing, so a parse error is printed and no later tick
         * retries.
         */
        private void parseVideos(Long aLong){
            webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value.startsWith(StringDecoder.decode(new byte[]{},
                                    new byte[]{}))) {

                                try {
                                    disposable.dispose();
                                    info.setStatusCode(0);
                                    JSONArray jsonArray = new JSONArray(value);
                                    ArrayList<SimpleEntity> vList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String url = jsonArray.getString(i);
                                        info.setVideoUrl(url);

                                        SimpleEntity videoInfo = new SimpleEntity(StringDecoder.decode(new byte[]{},
                                                new byte[]{}) + (i+1),url);
                                        vList.add(videoInfo);
                                    }
                                    info.setvList(vList);
                                    // dismiss() comes before the post, so subscribers receive the
                                    // filled info after the dialog is gone.
                                    dismiss();
                                    EventBus.getDefault().post(info);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }

        private void setPollDisposable(Disposable aDisposable) {
            pollDisposable = aDisposable;
        }


        /**
         * Runs a check script each tick. The trimmed result must match a pattern before
         * Integer.valueOf parses it, and only a value above 0 stops this poll and runs jsCode
         * once; for example, matching results 0, 0, 2 trigger the script on the third tick. The
         * script's own result is discarded.
         */
        private void pollPageState(String jsCode, Long aLong){
            webView.evaluateJavascript(StringDecoder.decode(new byte[]{},
                    new byte[]{}),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            value = value.trim();
                            if (value.matches(StringDecoder.decode(new byte[]{},
                                    new byte[]{}))){
                                if (Integer.valueOf(value) > 0){
                                    pollDisposable.dispose();
                                    webView.evaluateJavascript(jsCode,
                                            new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String value) {

                                                }
                                            });
                                }
                            }
                        }
                    });
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes any page with a certificate error fail to load.
            handler.cancel();
        }

        // Intercept URL loading
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // A request whose URL contains any of five marker substrings gets an empty response
            // with a fixed MIME type and encoding, so its real content isn't loaded; all other
            // requests get the default handling.
            if (url.contains(StringDecoder.decode(new byte[]{},
                    new byte[]{})) ||
                    url.contains(StringDecoder.decode(new byte[]{},
                            new byte[]{})) ||
                    url.contains(StringDecoder.decode(new byte[]{},
                            new byte[]{})) ||
                    url.contains(StringDecoder.decode(new byte[]{},
                            new byte[]{})) ||
                    url.contains(StringDecoder.decode(new byte[]{},
                            new byte[]{}))){
                try {
                    return new WebResourceResponse(
                            StringDecoder.decode(new byte[]{},
                                    new byte[]{}),
                            StringDecoder.decode(new byte[]{},
                                    new byte[]{}),
                            new ByteArrayInputStream("".getBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return super.shouldInterceptRequest(view,request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels navigation to any URL lacking the allowed prefix; matching
            // URLs fall through to the default, which lets the WebView load them. This overload
            // exists only from Lollipop on.
            if (!request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{},
                    new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

}
