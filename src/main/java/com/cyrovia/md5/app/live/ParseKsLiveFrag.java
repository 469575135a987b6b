/*
 * Hosts a WebView in a dialog that loads the URL passed in its arguments and watches every
 * resource request the page makes, capturing request URLs that start with a decoded prefix. Each
 * capture is added to liveEvent, a single ParseLiveEvent that is posted on EventBus before the
 * dialog closes. A JavaScript bridge receives page HTML, reads the quality options from it with
 * Xsoup and fills liveEvent.flvList. While options remain, it stores the chosen label in
 * selectedQuality and runs a script, so the next captured request is paired with that label.
 * onCreateView runs views, then listeners, then data, so the load starts only after the WebView is
 * configured.
 */
package com.cyrovia.md5.app.live;

import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util2.ScreenUtil;
import app.util2.UrlUtils;
import app.util.ApiClient;

import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.nodes.Element;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.List;

public class ParseKsLiveFrag extends DialogFragment {
    /**
     * Tag for the debug log written in ProcesspMgUrl when a request URL is captured.
     */
    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public View rootView;
    public WebView webView;
    public CheckBox checkBox;
    public String title;
    public Disposable disposable;
    public String url;
    public Disposable loadDisposable;
    /**
     * Label of the quality option most recently chosen by showSource. It is written on the UI
     * thread and read by ProcesspMgUrl to name the next captured URL, and stays null until an
     * option is chosen.
     */
    public String selectedQuality;
    /**
     * One event instance shared by every capture and by the bridge. It is mutated in place and
     * posted again each time rather than being recreated.
     */
    public ParseLiveEvent liveEvent = new ParseLiveEvent("", "");
    /**
     * Captured stream URLs in arrival order, without duplicates. Its emptiness tells ProcesspMgUrl
     * whether a capture is the main liveUrl, and showSource reads its last element.
     */
    public ArrayList<String> arrayList = new ArrayList<>();

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '`' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Linear contains check, so keeping the list duplicate-free costs time proportional to its
     * size on every call.
     */
    public final void addIfAbsent(String url, List<String> checkList) {
        if (!checkList.contains(url)) {
            checkList.add(url);
        }
    }

    /**
     * Clears every cookie the app's WebViews hold, then turns on first-party and third-party
     * cookies for this view. The removal runs asynchronously, and its result callback is ignored.
     */
    public final void resetCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }
        });
        // Before Lollipop, a CookieSyncManager instance must exist before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);//同意cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);//同意第三方cookie
        }
    }

    /**
     * Must run before initListener and initData, because both dereference rootView, webView and
     * checkBox set here.
     */
    public final void initVeiws(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_parse_video, viewGroup, false);

        webView = rootView.findViewById(R.id.webview);
        checkBox = rootView.findViewById(R.id.checkbox);

        initWebView();
    }

    /**
     * Restores the checkbox from the preference stored under a decoded key, defaulting to checked.
     * It then reads the target URL from the arguments and starts loading it.
     */
    public final void initData() {
        boolean switchJs = (Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        checkBox.setChecked(switchJs);

        Bundle bundle = getArguments();
        this.url = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        loadUrl(url);

        // Validity is checked after the load is issued, so an invalid URL is still loaded. Only
        // the switch row is hidden.
        if (!UrlUtils.isValidUrl(this.url)) {
            rootView.findViewById(R.id.switchLl).setVisibility(View.GONE);
        }
    }

    public final void initListener() {
        rootView.findViewById(R.id.closeIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the toggle under the same decoded key that initData reads, so the
                // choice survives the next opening.
                SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked);
            }
        });
    }

    public final void initWebView() {
        WebView webView = this.webView;
        webView.clearFocus();

        WebSettings webSettings = webView.getSettings();
        // Page script reaches showSource through this bridge object, under the decoded interface
        // name.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认的缓存使用模式
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false); // 删除右下角余缩放按钮
        webSettings.setUseWideViewPort(true); // 将图片调整到适合 Webview 的大小
        webSettings.setAllowFileAccess(true); // 设置允许访问文件数据
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        webSettings.setBuiltInZoomControls(true);//页面支持缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setJavaScriptEnabled(true);//是否支持Javascript
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true); //多窗体
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(0);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);// 设置是否允许 JS 自动打开页面 Default true for API < 18. Default false for API >= 18.
        webSettings.setLoadsImagesAutomatically(true); // 设置自动加载图片
        webSettings.setAppCacheEnabled(true); // 开启 Application Caches 功能
        webSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath()); // 设置 Application Caches 缓存目录
        webSettings.setDatabaseEnabled(true);                            // 数据库存储 API 是否可用

        webSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), 0).getPath()); // 设置数据库路径
        webSettings.setGeolocationEnabled(true);                          // 启用地理定位
        // Page images are not fetched from the network. Only request URLs are needed for capture.
        webSettings.setBlockNetworkImage(true);                          // 设置阻止网络图片
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);//同意cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);//同意第三方cookie
        }

        WebSettings webSettings1 = webView.getSettings();
        // WebView requests carry the same user agent string as the app's ApiClient.
        webSettings1.setUserAgentString(ApiClient.userAgent);
        webView.setWebViewClient(new LiveWebViewClient());
        webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // Kept so ProcesspMgUrl can copy the page title into the event on the
                        // first capture.
                        ParseKsLiveFrag.this.title = title;
                    }
                }
        );
        // Runs after every setting is applied, so the first page load starts with the app's cookie
        // store emptied.
        resetCookies(webView);
    }

    public final void loadUrl(String urlStr) {
        webView.loadUrl(urlStr);
    }

    /**
     * Called for each resource request from shouldInterceptRequest, which runs off the UI thread.
     * The first matching URL, found while arrayList is empty, becomes liveUrl along with the
     * current title. A later match, once flvList exists and a quality is selected, is added to
     * flvList as an entry of that label and URL. Every match is then recorded, posted and the
     * dialog dismissed.
     */
    public final void ProcesspMgUrl(WebResourceRequest urlStr) {
        String mimeType = urlStr.getUrl().toString();
        if (!mimeType.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return;
        }
        if (AppUtils.isValidText(mimeType)) {
            Log.d(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}) + mimeType + StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (arrayList.isEmpty()) {
                liveEvent.liveUrl = mimeType;
                liveEvent.title = title;
            } else if (liveEvent.flvList != null) {
                if (selectedQuality != null) {
                    liveEvent.flvList.add(new SimpleEntity(selectedQuality, mimeType));
                }
            }
            // Recorded only after the branch above, so the emptiness test sees only earlier
            // captures.
            addIfAbsent(mimeType, arrayList);
            EventBus.getDefault().post(liveEvent);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which happens
        // when this view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);      //设置该弹窗无标题
        getDialog().setCanceledOnTouchOutside(false);  //设置点击弹窗之外的地方不消失
        initVeiws(inflater, container);
        initListener();
        initData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) disposable.dispose();
        if (webView != null) {
            webView.stopLoading();
        }
        // Cache, history, form data, two named databases and all WebStorage data are wiped, so the
        // next dialog starts with no state left from this page.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        APP.context.deleteDatabase(StringDecoder.decode(new byte[]{}, new byte[]{}));
        APP.context.deleteDatabase(StringDecoder.decode(new byte[]{}, new byte[]{}));
        WebStorage.getInstance().deleteAllData();
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Point screen = ScreenUtil.getRealScreenSize(APP.context);
        // Sets full screen width and half its height. This is done in onResume because the dialog
        // window exists by then.
        getDialog().getWindow().setLayout(screen.x, screen.y / 2);
    }

    /**
     * 与js交互时用到的方法，在js里直接调用的
     */
    public final class InJavaScriptLocalObj {
        /**
         * Runs on the WebView's JavaScript bridge thread, which is why the script call is posted
         * to the UI thread. It takes the first element matched by a decoded XPath (get(0) needs at
         * least one match), then collects the quality options inside it.
         */
        @JavascriptInterface
        public void showSource(String html) {
            Element element = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements().get(0);
            ArrayList<Element> kwCollects = (ArrayList) Xsoup.select(element, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements();
            // A page with no quality options ends the flow with the event as already captured.
            if (kwCollects == null || kwCollects.size() == 0) {
                EventBus.getDefault().post(liveEvent);
                dismiss();
                return;
            }

            if (liveEvent.flvList == null) liveEvent.flvList = new ArrayList<>();
            // The first time through, flvList is seeded with the stream already captured. Its
            // label is text read from the page and its URL is the last entry of arrayList, which
            // must be non-empty here.
            if (liveEvent.flvList.size() == 0) {
                String title = Xsoup.select(element, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + title + StringDecoder.decode(new byte[]{}, new byte[]{}));
                SimpleEntity entity = new SimpleEntity(title, arrayList.get(arrayList.size() - 1));
                liveEvent.flvList.add(entity);
            }

            // Stops once there are at least as many entries as options. For example, with 3
            // options and 3 entries, the event is posted and the dialog closes.
            if (liveEvent.flvList.size() >= kwCollects.size()) {
                EventBus.getDefault().post(liveEvent);
                dismiss();
                return;
            }
            // Labels already captured, used to skip options whose stream is known.
            ArrayList<String> checkList = new ArrayList<>();
            for (SimpleEntity simpleEntity : liveEvent.flvList) {
                checkList.add(simpleEntity.getTitle());
            }
            Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + kwCollects.size() + StringDecoder.decode(new byte[]{}, new byte[]{}) + checkList + StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Picks the first option whose trimmed text has not been captured. With options HD and
            // SD and flvList holding HD, SD is chosen, and its CSS selector path is handed to the
            // script.
            for (Element htmlElement1 : kwCollects) {
                String quality = htmlElement1.text().trim();
                if (!checkList.contains(quality)) {
                    String url = htmlElement1.cssSelector();
                    Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + url + StringDecoder.decode(new byte[]{}, new byte[]{}));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set before the script runs, so the request the script triggers is
                            // labelled with this quality in ProcesspMgUrl.
                            selectedQuality = quality;
                            ParseKsLiveFrag.this.webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}) + escapeJsString(url) + StringDecoder.decode(new byte[]{}, new byte[]{}), new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        }
                    });
                    // Only one option is handled per call. Moving on to the remaining options
                    // depends on showSource being called again.
                    return;
                }
            }
        }
    }

    public class LiveWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            if (loadDisposable == null) {
                return;
            }

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The WebResourceRequest overload exists from Lollipop on. Returning the superclass
            // result lets the request load normally after inspection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ProcesspMgUrl(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating to URLs that start with either
            // decoded prefix.
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same prefix check for the request-based overload used on Lollipop and later.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Because the handler cancels, a page with a certificate error never finishes loading, and
         * none of its stream requests are captured.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书无效时拒绝加载
            handler.cancel();
        }
    }


}
