/*
 * Opens a prefixed URL in a configured WebView and scrapes the items the page shows. After each
 * page load, the view scrolls down one screen height every 800 ms to make the page load more
 * items. When a request whose URL contains a decoded marker is seen, a one-second timer starts
 * running a script in the page. Page script can call showSource with HTML. That method parses the
 * HTML with Jsoup and Xsoup, turns each matching element into a JSONObject, and posts a PageResult
 * over EventBus. It then closes the activity once a count read from the page is reached, or once
 * no new elements have appeared for 3.2 s. The timer and scroll loop are each created at most
 * once, through the null checks on timerDisposable and scrollRunnable, and both are cancelled in
 * onDestroy.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.util.ApiClient;
import app.util.DisplayUtil;
import app.core.StringDecoder;
import app.shared.core.ui.parse.model.PageResult;
import app.util.ToastUtils;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import net.CookieJar;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BatchDyFragment extends Fragment {


    public static final String ARG_URL = StringDecoder.decode(new byte[]{}, new byte[]{});

    public String url;

    public WebView webView;
    /**
     * Created on the thread that constructs the fragment. The scroll runnable is posted and
     * re-posted on it.
     */
    public Handler handler = new Handler();
    public Runnable scrollRunnable;
    public AlertDialog dialog;

    // 存储上一次的元素数量
    public int lastElementCount = -1;
    /**
     * Time of the last rise in element count, read by the 3.2 s stall checks in showSource. The
     * first showSource call always sets it, because any size, even 0, exceeds the initial
     * lastElementCount of -1.
     */
    public long lastUpdateTime = -1;
    /**
     * Non-null while the timer runs. startTimer checks it to avoid a second timer, and onDestroy
     * disposes it and clears it.
     */
    public io.reactivex.disposables.Disposable timerDisposable;
    /**
     * Called from doOnSubscribe, so the disposable is stored during subscription, before the first
     * tick. The value returned by subscribe is not kept.
     */
    private void setTimerDisposable(io.reactivex.disposables.Disposable disposable) throws Exception {
        this.timerDisposable = disposable;
    }

    /**
     * Runs once per second on the main thread, which WebView calls require. The script's result is
     * ignored.
     */
    private void onTimerTick(Long time) throws Exception {
        webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), v->{

        });
    }

    /**
     * Only reached through scheduleTimeoutToast, which runs it on the UI thread because it zooms
     * the WebView.
     */
    private void showTimeoutToast() {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        zoomOutWebView();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while scraping runs. onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch_dy, container, false);
        webView =  view.findViewById(R.id.webview);
        // Without arguments, the WebView is neither set up nor loaded, and only the toast below
        // runs.
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));


            // The trimmed string from AliNative is prepended, so the loaded address is that string
            // followed by the argument value.
            String ALIzfKEY = new AliNative().getStr().trim();
            url = ALIzfKEY+url;
            setupWebView();
            webView.loadUrl(url);
        }
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        return view;
    }

    /**
     * Must run before loadUrl so that the JavaScript interface, cookie settings, user agent and
     * BatchWebViewClient are in place for the first page.
     */
    public final void setupWebView(){
        webView.clearFocus();
        WebSettings webSettings = webView.getSettings();
        // Exposes showSource to page script under a decoded name. setJavaScriptEnabled is also set
        // below.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // 支持缩放
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);// 是否可缩放 **这个api值false时，setDisplayZoomControls(true)设置无效
        // 使用广泛的视窗（必须使用如果这HTML元视窗标签)
        webSettings.setUseWideViewPort(true);
        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        //设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        //让网页自适应屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);

        webSettings.setSupportMultipleWindows(true);
// 5.0以上开启混合模式
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        String appCachePath = APP.context.getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationEnabled(true);

        webSettings.setBlockNetworkImage(false);

        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setUserAgentString(ApiClient.userAgent);

        // This client starts the timer, zooms out and starts scrolling, so all the automated
        // behaviour depends on it being installed.
        webView.setWebViewClient(new BatchWebViewClient());
        enableCookies(webView);

    }

    /**
     * Repeats the cookie steps from setupWebView for the given WebView. CookieSyncManager is
     * created only before Lollipop, and third-party cookies are enabled only from Lollipop on.
     */
    public final void enableCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    // 每秒在主线程执行一次脚本，只启动一次
    public final void startTimer() {
        if (timerDisposable == null) {
            // Ticks are produced on an io thread but observed on the main thread, because
            // evaluateJavascript must be called on the UI thread.
            Observable.interval(1000L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> setTimerDisposable(disposable))
                    .subscribe(time -> onTimerTick(time));
        }
    }

    public class BatchWebViewClient extends WebViewClient{
        public CookieJar cookieJar1 = new CookieJar();

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels that load instead of proceeding.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only inspects requests on Lollipop and later. A URL containing the decoded marker is
            // logged and starts the timer; repeated matches are harmless because startTimer starts
            // it only once. The default response is always returned, so no request is altered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String requestUrl = request.getUrl().toString();
                    if (requestUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + requestUrl);
                        startTimer();
                    }


            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Zooming out at both start and finish shows more of the page per screen.
            zoomOutWebView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            zoomOutWebView();
            // startScrolling creates its loop only once, so repeated page finishes do not stack
            // scroll loops.
            startScrolling();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from navigating to URLs with either decoded prefix.
            // All other URLs get the default handling.
            if(request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                return true;
            return super.shouldOverrideUrlLoading(view, request);

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The scroll callbacks are removed and the timer disposed before the WebView is destroyed,
        // so neither can touch the WebView after destroy.
        if(handler!=null&&scrollRunnable!=null)
            handler.removeCallbacks(scrollRunnable);

        if(webView!=null)
            webView.stopLoading();

        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
    }

    /**
     * Each zoomOut call steps down one level and has no effect at the minimum zoom, so this zooms
     * out by up to three steps.
     */
    public final void zoomOutWebView(){
        webView.zoomOut();
        webView.zoomOut();
        webView.zoomOut();
    }

    /**
     * The first run comes 200 ms after this call, and each run re-posts itself after 800 ms. With
     * a 2000 px screen, for example, the view moves 2000 px every 0.8 s after running the decoded
     * script. The loop stops only when onDestroy removes it.
     */
    public final void startScrolling(){
        if(scrollRunnable==null){
            scrollRunnable = new Runnable(){
                @Override
                public void run() {
                        webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });

                    webView.scrollBy(0, DisplayUtil.getScreenHeight(APP.context));
                    handler.postDelayed(this, 800);
                }
            };
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 200);
        }
    }

    /**
     * showSource runs off the main thread, so the toast and zoom are posted to the UI thread.
     * Nothing is shown while a dialog is held.
     */
    public final void scheduleTimeoutToast() {
            if (dialog == null) {
                getActivity().runOnUiThread(()->showTimeoutToast());
            }
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Document doc = Jsoup.parse(html, StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The first query selects the item elements. The second reads a count text from the
            // same page, used below as the expected total.
            ArrayList<Element> elements = Xsoup.select(doc, StringDecoder.decode(new byte[]{}, new byte[]{})).getElements();
            String countText = Xsoup.select(doc, StringDecoder.decode(new byte[]{}, new byte[]{})).get();

            Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + elements.size() + StringDecoder.decode(new byte[]{}, new byte[]{}) + countText);

            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + elements.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));


            // 如果数量大于上次记录，更新记录和时间
            if (elements.size() > lastElementCount) {
                lastElementCount = elements.size();
                lastUpdateTime = System.currentTimeMillis();
            }

            // Any exception in building, posting or the finish checks is only printed, so this
            // call ends without finishing the activity.
            try {
                List<JSONObject> items = new LinkedList<>();
                for (Element element : elements
                ) {
                    JSONObject jsonObject = new JSONObject();

                    String mainValue = Xsoup.select(element, StringDecoder.decode(new byte[]{}, new byte[]{})).get();

                    // Elements whose main value is empty are skipped, so items can be fewer than
                    // elements.
                    if(!TextUtils.isEmpty(mainValue)){
                        jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), mainValue);
                        String secondValue = Xsoup.select(element, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                        jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), secondValue);

                        String thirdValue = Xsoup.select(element, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                        jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), thirdValue);
                        items.add(jsonObject);
                    }
                }
                // Every call posts the full list of items found so far, not just the new ones.
                PageResult r = new PageResult();
                r.items = items;
                EventBus.getDefault().post(r);
                //先看html中是否存在 ，存在才进行下面的比较和判断，如果没有，那可能是加载过慢，需要等待
                if(!TextUtils.isEmpty(countText) && TextUtils.isDigitsOnly(countText) && Integer.valueOf(countText)>1){
                    //获取html中预设的值
                    Integer count = Integer.valueOf(countText);
                    // 检查数量是否达到上限
                    if (items.size() + 1 > count) {
                        // Reached when items.size() is at least count. For example, count 20 with
                        // 20 items gives 21 > 20 and finishes; with 19 items the stall check runs
                        // instead and can only show a toast.
                        getActivity().finish(); // 关闭整个 Activity
                    }else{
                        // 超过3.2秒没有新的元素加载
                        if (System.currentTimeMillis() - lastUpdateTime > 3200) {
                            // 弹出提示，表示等待超时
                            scheduleTimeoutToast();
                        }
                    }
                }else{
                    // 超过3.2秒没有新的元素加载
                    if (System.currentTimeMillis() - lastUpdateTime > 3200) {
                        // This branch handles a missing, non-numeric, or 1-or-less count. The
                        // activity finishes once 3.2 s pass without the element count rising,
                        // which is measured on elements, not on the filtered items.
                        getActivity().finish(); // 关闭整个 Activity
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
