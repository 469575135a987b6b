/*
 * Loads a page in a dialog WebView that takes up half the screen height, and collects stream
 * addresses from it in two ways. Intercepted requests that pass a prefix check and the AppUtils
 * checks are added once each to foundUrls. After a page finishes loading, an RxJava interval runs
 * a script in the page every 250 ms. showSource, which page scripts can call, takes HTML, picks a
 * script block, trims it to JSON and sorts the quality entries into FLV and M3U8 lists. It then
 * dismisses the dialog and posts the lists as a ParseLiveEvent on EventBus. pollDisposable is
 * shared by the poll and showSource, so a successful parse stops the polling.
 */
package com.cyrovia.md5.app.live;

import app.util.ApiClient;
import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util2.ScreenUtil;
import app.util2.SignatureChecker;
import app.util2.UrlUtils;

import android.content.Context;
import android.graphics.Point;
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
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ParseDyLiveFrag extends DialogFragment {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    public View rootView;
    public WebView webView;
    public CheckBox rememberBox;

    public String pageUrl;
    /**
     * Last page title reported by the chrome client; it becomes the posted event's title.
     */
    public String pageTitle;

    public Disposable timerDisposable;

    /**
     * Candidate addresses with no duplicates, in the order they were first seen; only the first is
     * sent in the event.
     */
    public ArrayList<String> foundUrls = new ArrayList<>();
    /**
     * Set when the poll subscribes. onPageFinished starts a poll only while this is null, and only
     * showSource sets it back to null, so after the 50-tick stop, later page loads start no new
     * poll.
     */
    public Disposable pollDisposable;

    /**
     * initListener runs before initData, so the setChecked call in initData fires the checkbox
     * listener and writes the stored value back to SPUtil.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        inflateViews(inflater, container);

        initListener();
        initData();

        return rootView;
    }

    /**
     * The WebView is destroyed last, after its cache, history and form data are cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerDisposable != null) {
            timerDisposable.dispose();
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
     * Sizing is applied on every resume: full real width and half the real height, for example
     * 1080x2340 gives a 1080x1170 dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        Point realScreenSize = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow().setLayout(realScreenSize.x, realScreenSize.y / 2);
    }

    public void inflateViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_parse_video, container, false);
        webView = rootView.findViewById(R.id.webview);
        rememberBox = rootView.findViewById(R.id.checkbox);

        configureWebView();
    }

    /**
     * JavaScript is enabled and the bridge object is registered before any page loads, because the
     * polling script and showSource depend on both.
     */
    public void configureWebView() {
        webView.clearFocus();

        WebSettings settings = webView.getSettings();
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setDisplayZoomControls(false); // 是否显示缩放按钮
        settings.setUseWideViewPort(true);

        settings.setAllowFileAccess(true); // 设置在WebView内部是否允许访问文件
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true); // 设置WebView是否支持缩放
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true); // 设置是否开启 WebView 加载页面的模式。
        settings.setBuiltInZoomControls(true); // 设置内置的缩放控件。
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true); // 是否支持多视窗
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 播放音频，多媒体需要用户手动？设置为false为可自动播放
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        settings.setAppCacheEnabled(true);
        String appCacheDir = APP.context.getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCacheDir);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());
        settings.setGeolocationEnabled(true);

        // Images are not fetched over the network; page markup and scripts still load, and
        // requests still pass through shouldInterceptRequest.
        settings.setBlockNetworkImage(true);

        //保存cookie
        CookieManager instance = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < 21) CookieSyncManager.createInstance(APP.context);
        instance.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            instance.setAcceptThirdPartyCookies(webView, true);
        }

        //设置UA
        String userAgent = ApiClient.userAgent;

        webView.getSettings().setUserAgentString(userAgent);
        // The custom client handles polling, link blocking and request capture. The chrome client
        // only records the title used in the event.
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                ParseDyLiveFrag.this.pageTitle = title;
            }
        });
        configureCookies(webView);
    }

    /**
     * Turns on cookies, including third-party cookies on API 21 and later. Below API 21 it first
     * creates the CookieSyncManager that those versions use.
     */
    public void configureCookies(WebView webView) {
        // 保存cookie
        CookieManager instance = android.webkit.CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        instance.setAcceptCookie(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * The checkbox state is saved right away on every change, not when the dialog closes.
     */
    public void initListener() {
        rootView.findViewById(R.id.closeIv).setOnClickListener(v -> {
            dismiss();
        });

        rememberBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked);
        });
    }

    /**
     * The remember flag defaults to true when nothing is stored. The page loads even when UrlUtils
     * rejects the URL; in that case only the switch row is hidden.
     */
    public void initData() {
        Boolean remember = (Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        rememberBox.setChecked(remember);

        pageUrl = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        loadPage(pageUrl);
        if (!UrlUtils.isValidUrl(pageUrl)) {
            rootView.findViewById(R.id.switchLl).setVisibility(View.GONE);
        }
    }

    public void loadPage(String pageUrl) {
        webView.loadUrl(pageUrl);
    }

    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (pollDisposable == null) {
                // Ticks are produced on the io scheduler but observed on the main thread, since
                // WebView calls such as evaluateJavascript must run there. doOnSubscribe stores
                // the disposable before the first tick.
                Observable.interval(250L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::storeDisposable)
                        .subscribe(times -> onPollTick(view, times), Throwable::printStackTrace);
            }
        }

        private void storeDisposable(Disposable d) throws Exception {
            pollDisposable = d;
        }

        /**
         * Ticks count from 0, and tick n arrives about (n+1)×250 ms after subscribing, so tick 50
         * comes after roughly 12.75 s. On that tick the poll is disposed, but the script still
         * runs once more. The field is not cleared here.
         */
        private void onPollTick(WebView view, Long times) throws Exception {
            Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + times);
            if (times >= 50) {
                if (pollDisposable != null) {
                    pollDisposable.dispose();
                }
            }
            // The script's result value is ignored by the empty callback.
            view.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), s -> {
            });
        }

        /**
         * URLs starting with either of two prefixes are swallowed: returning true stops the
         * WebView from navigating to them. All other URLs follow the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Same two-prefix rule for the request-based callback used on API 21 and later.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * WebView calls this off the main thread. The default response is always returned, so
         * interception only records addresses and every request still loads.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= 21) {
                interceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }
    }

    /**
     * Only URLs with the decoded prefix are considered. The log notes whether a Referer-style
     * header was present, and only URLs accepted by either AppUtils check are kept.
     */
    public void interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return;
        }
        Map<String, String> headers = request.getRequestHeaders();
        String referer = headers.get(StringDecoder.decode(new byte[]{}, new byte[]{}));
        boolean emptyReferer = TextUtils.isEmpty(referer);
        SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + url + StringDecoder.decode(new byte[]{}, new byte[]{}) + !emptyReferer);

        boolean needRedirect = AppUtils.isValidName(url) || AppUtils.isValidText(url);
        if (!needRedirect) {
            return;
        }

        addCandidateUrl(url, foundUrls);
    }

    /**
     * When the URL passes isValidName and the marker appears after position 0, the text from the
     * marker onward is searched with the regex. The first match replaces the candidate only if it
     * also passes isValidName; otherwise the original URL is kept. The list is then searched with
     * contains to skip duplicates.
     */
    public void addCandidateUrl(String candidateUrl, List<String> foundUrls) {
        // 从标记处截取，再用正则提取其中的地址
        if (AppUtils.isValidName(candidateUrl) && candidateUrl.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0) {
            String remaining = candidateUrl.substring(candidateUrl.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = pattern.matcher(remaining);
            if (matcher.find()) {
                String validUrl = matcher.group();
                if (AppUtils.isValidName(validUrl)) {
                    candidateUrl = validUrl; // 替换为当前查找到的地址
                }
            }
        }
        if (!foundUrls.contains(candidateUrl)) foundUrls.add(candidateUrl);
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            String patternStr = StringDecoder.decode(new byte[]{}, new byte[]{});
            List<String> allGroups = Xsoup.select(html, patternStr).list();
            String jsonString = "";
            for (String s : allGroups) {
                if (s.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    jsonString = s;
                    break;
                }
            }

            if (TextUtils.isEmpty(jsonString) || jsonString.length() <= 100) return;

            if (pollDisposable != null) {
                pollDisposable.dispose();
                pollDisposable = null;
            }

            try {
                // 截取并整理出 JSON 文本
                jsonString = jsonString.substring(23, jsonString.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
                jsonString = jsonString.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                jsonString = jsonString.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));

                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject room = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));

                Iterator<String> iterator = room.keys();

                List<SimpleEntity> flvList = new LinkedList<>();
                List<SimpleEntity> m3u8List = new LinkedList<>();

                // Two keys are skipped. Each remaining key holds a nested quality object, and its
                // FLV and M3U8 addresses are added only when non-empty, labelled by
                // mapQualityName. Entry order follows the JSONObject's key iteration.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) continue;
                    if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) continue;

                    JSONObject qualityInfo = room.optJSONObject(key).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));

                    String flvUrl = qualityInfo.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String m3u8Url = qualityInfo.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                    if (!TextUtils.isEmpty(flvUrl)) {
                        flvList.add(new SimpleEntity(mapQualityName(key), flvUrl));
                    }
                    if (!TextUtils.isEmpty(m3u8Url)) {
                        m3u8List.add(new SimpleEntity(mapQualityName(key), m3u8Url));
                    }
                }

                // The dialog closes before posting. The event URL is the first captured address,
                // or an empty string if none was captured.
                dismiss();

                String foundUrl = foundUrls.size() > 0 ? foundUrls.get(0) : "";
                ParseLiveEvent event = new ParseLiveEvent(foundUrl, pageTitle);
                event.flvList = flvList;
                event.m3u8List = m3u8List;
                EventBus.getDefault().post(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Five known keys, matched without regard to case, map to display labels; any other key is
     * returned unchanged as its own label.
     */
    public String mapQualityName(String key) {
        if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        } else if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        } else if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        } else if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        } else if (key.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        return key;
    }
}
