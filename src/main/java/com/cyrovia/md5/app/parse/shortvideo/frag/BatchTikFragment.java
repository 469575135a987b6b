/*
 * Loads a page in a WebView, scrolls it down by one screen height every 800 ms, and keeps
 * evaluating a script in it. HTML handed to showSource through the JavaScript interface is parsed
 * with Jsoup and Xsoup XPath into one JSONObject per item. The items are posted as a PageResult on
 * EventBus. The page callbacks and the scroll timer share lastCount and lastTime, which detect
 * when the item count has stopped growing for more than 4.8 s. The WebView is configured and
 * loaded in onCreateView. onDestroy stops the timer before destroying the WebView.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.core.StringDecoder;
import app.util.ApiClient;
import app.util.DisplayUtil;
import app.util.ToastUtils;
import app.shared.core.ui.parse.model.PageResult;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.jsoup.nodes.Document;

/**
 * 抖音 批量解析页
 */
public class BatchTikFragment extends Fragment {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public Handler handler = new Handler();

    //js调用函数
    private void evaluateScript(String js) throws Exception {
        // The `js` argument is not used here, and the result callback discards the returned value.
        // Any data comes back only through InJavaScriptLocalObj.
        this.webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), value -> {
        });
    }

    //自动滚动任务
    public Disposable timerDisposable;

    /**
     * Called from doOnSubscribe, so the handle is stored before the first tick. This lets
     * stopAutoScroll cancel the timer and lets startAutoScroll's null check refuse a second one.
     */
    private void setDisposable(Disposable d) throws Exception {
        timerDisposable = d;
    }

    //开始自动滚动
    private void scrollWebView(Long l) throws Exception {
        // Each tick scrolls by a full screen height; for example, a 2400 px screen moves 2400 px
        // every 800 ms.
        webView.scrollBy(0, DisplayUtil.getScreenHeight(APP.context));
    }

    /**
     * Starting at -1 means the first callback, even one with zero items (0 > -1), records
     * lastTime.
     */
    public int lastCount = -1;
    /**
     * Time of the last increase in item count, in epoch milliseconds, used by showSource to decide
     * that loading has finished.
     */
    public long lastTime = -1;

    public WebView webView;
    public String url;

    public BatchTikFragment() {
        // Required empty public constructor
    }


    public static BatchTikFragment newInstance(String url) {
        Bundle args = new Bundle();
        // onCreateView reads the URL back from these arguments, and only then configures and loads
        // the WebView.
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        BatchTikFragment fragment = new BatchTikFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final void configureCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Below Lollipop a CookieSyncManager instance is created first. From Lollipop on, this
        // WebView also accepts third-party cookies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

    }

    public final void loadPageSource() {
        // Emits on the io scheduler and then hops to the main thread, because evaluateJavascript
        // must run on the UI thread. The callers include shouldInterceptRequest, which WebView
        // invokes off the UI thread.
        Observable.just(StringDecoder.decode(new byte[]{}, new byte[]{}))//调用jss方法
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::evaluateScript);
    }

    public final void setupWebView() {
        WebView webView = this.webView;
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        //允许js交互
        InJavaScriptLocalObj localObj = new InJavaScriptLocalObj();
        // The bridge is registered before loadUrl in onCreateView, so page script can reach
        // showSource from the first page load.
        webView.addJavascriptInterface(localObj, StringDecoder.decode(new byte[]{}, new byte[]{}));//注入js交流

        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。 若为false，则该WebView不可缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setAllowContentAccess(true); // 允许访问content URL
        webSettings.setSupportZoom(true);//设置可以支持缩放
        webSettings.setAllowContentAccess(true);  // 允许访问content URL
        webSettings.setLoadWithOverviewMode(true);  // 将图片调整到适合webview的大小
        webSettings.setBuiltInZoomControls(true);   // 设置缩放工具
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);  // 缩放至屏幕的大小
        webSettings.setSavePassword(true);//保存密码
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setJavaScriptEnabled(true); //  设置开启JS功能
        webSettings.setTextZoom(100); //文字大小
        webSettings.setDomStorageEnabled(true); // 开启本地DOM存储
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);  // 允许加载混合内容中的图片和媒体
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may not read other file URLs or other origins, even though file access
            // itself is allowed above.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Script-opened popups are blocked even though multiple-window support is turned on.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);//防止网页产生弹窗
        webSettings.setLoadsImagesAutomatically(true);//自动加载图片
        webSettings.setAppCacheEnabled(true);//启用应用缓存
        webSettings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());//设置缓存的路径
        webSettings.setDatabaseEnabled(true);  // 开启数据库存储
        webSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath()); //地理位置的数据库存储路径
        webSettings.setGeolocationEnabled(true); //开启Geolocation地理定位功能，开启后，可以显示当前地理位置
        webSettings.setBlockNetworkImage(false); //不阻止加载网络图片
        configureCookies(this.webView);
        // The user agent comes from ApiClient.userAgent instead of the WebView default.
        webView.getSettings().setUserAgentString(ApiClient.userAgent);
        webView.setWebViewClient(new BatchWebViewClient());
        configureCookies(this.webView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this fragment exists, so the scrolling is not halted by screen
        // timeout; onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_batch, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Without this call onCreateOptionsMenu is never invoked, and the menu holding
        // action_loadall does not appear.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_batch_dy, container, false);
        webView = root.findViewById(R.id.webview);

        // Without arguments the WebView is left unconfigured and blank, and only the toast below
        // appears.
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            //拼接native前缀
            AliNative aliNative = new AliNative();
            String str = aliNative.getStr();
            // The trimmed AliNative string is placed in front of the URL passed in, so the WebView
            // loads prefix plus URL.
            url = str.trim() + url;
            setupWebView();
            webView.loadUrl(url);
        }

        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        return root;
    }


    public void onDestroy() {

        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The scroll timer is disposed before the WebView is destroyed, so no later tick scrolls a
        // destroyed view.
        stopAutoScroll();
        if (this.webView != null) {
            this.webView.stopLoading();
        }
        this.webView.clearCache(true);
        this.webView.clearHistory();
        this.webView.clearFormData();
        this.webView.destroy();
    }

    public class BatchWebViewClient extends WebViewClient {

        //处理https证书验证
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // A certificate error aborts the load instead of proceeding.
            handler.cancel(); // 证书错误时取消加载
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            zoomOut();
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Requests whose URL starts with either decoded prefix return true, so the WebView
            // does not load them. All other URLs get the default handling. This override exists
            // only on Lollipop and later.
            if (req.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || req.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, req);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                // Each intercepted request whose URL contains this substring triggers another
                // extraction. So items loaded while scrolling are picked up without waiting for
                // onPageFinished.
                if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    loadPageSource();
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            zoomOut();
            // This starts the timer only once per run, because startAutoScroll ignores the call
            // while timerDisposable is set.
            startAutoScroll();//开启自动向下滚动
            loadPageSource();
        }
    }

    /**
     * Zooms out three steps, so more of the page fits the view at both page start and page finish.
     */
    public final void zoomOut() {
        webView.zoomOut();
        webView.zoomOut();
        webView.zoomOut();
    }

    //自动向下滚动
    public final void startAutoScroll() {

        if (timerDisposable == null) {
            // The first tick comes 800 ms after subscribing, and ticks repeat until stopAutoScroll
            // disposes the handle.
            Observable.interval(800, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::setDisposable)
                    .subscribe(this::scrollWebView, throwable -> {
                    });
        }
    }

    public final void stopAutoScroll() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_loadall) {
            // Restarts scrolling after stopAutoScroll; it has no effect while the timer is already
            // running.
            startAutoScroll();
        }


        return super.onOptionsItemSelected(item);
    }

    public final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void showSource(String html) {
            // The second argument is the base URI that Jsoup uses to resolve relative links in the
            // page.
            Document document = Jsoup.parse(html, StringDecoder.decode(new byte[]{}, new byte[]{}));
            String cs = StringDecoder.decode(new byte[]{}, new byte[]{});
            ArrayList<Element> itemElements = Xsoup.select(document, cs).getElements();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + itemElements.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            // lastTime moves only when the count grows. For counts 10, 10, 12, it is reset at 10
            // and again at 12.
            if (itemElements.size() > lastCount) {//记录抓取作品数，最后一个
                lastCount = itemElements.size();
                lastTime = System.currentTimeMillis();
            }

            try {
                List<JSONObject> objs = new LinkedList<>();

                for (Element el : itemElements) {
                    JSONObject obj = new JSONObject();
                    String firstValue = Xsoup.select(el, StringDecoder.decode(new byte[]{}, new byte[]{})).get();

                    // Items with an empty first value are skipped. The other two values are stored
                    // even when empty, and a null from get() leaves that key out of the
                    // JSONObject.
                    if (TextUtils.isEmpty(firstValue)) {
                        continue;
                    }

                    obj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), firstValue);
                    String secondValue = Xsoup.select(el, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    obj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), secondValue);
                    String thirdValue = Xsoup.select(el, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    obj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), thirdValue);
                    objs.add(obj);
                }
                //发送解析结果
                PageResult event = new PageResult();
                event.items = objs;

                EventBus.getDefault().post(event);
                long diff = System.currentTimeMillis() - lastTime;
                // This is the end test. If lastTime was set at 10:00:00.000 and a call at
                // 10:00:05.000 finds the same count, diff is 5000 > 4800. A second XPath then
                // picks which of two long toasts to show.
                if (diff > 4800 && lastCount == itemElements.size()) {
                    ArrayList<Element> itemElement1 = Xsoup.select(document, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements();
                    if (itemElement1 != null && itemElement1.size() > 0) {
                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    } else {
                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }

                }
            } catch (Exception e) {
                // On a parse or JSON error the stack trace is printed, and no event is posted for
                // that call.
                e.printStackTrace();
            }
        }
    }
}
