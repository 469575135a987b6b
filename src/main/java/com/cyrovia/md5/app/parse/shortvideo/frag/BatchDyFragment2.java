/*
 * A dialog loads a page in a WebView and scrolls it down by one screen height on a timer, while
 * its WebViewClient watches the page's network requests. The page address is a native-supplied
 * prefix followed by the string passed in the fragment arguments. Matching requests first trigger
 * a one-time script evaluation. Some are then fetched again with OkHttp, carrying the WebView's
 * cookies, and the body is written to a file. The file's text is posted as a SourceEvent on
 * EventBus and the same file is given back to the WebView as the response. The fragment and its
 * client share the webView, the scroll handler and runnable, and the scriptInjected flag, and
 * setupWebView must run before the first loadUrl.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.util.DisplayUtil;
import app.util.ApiClient;
import app.core.StringDecoder;
import app.main.core.parse.video.event.SourceEvent;
import app.calc.JsonRecordStore;
import app.util2.FileUtils;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.pellarex.baselib.app.BaseApplication;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;

public class BatchDyFragment2 extends DialogFragment {

  public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
  public WebView webView;
  public String url;
  /**
   * Holds the scroll loop now running, so that it can be removed before a new one starts and again
   * in onDestroy.
   */
  public Runnable scrollRunnable;
  /**
   * Built with no arguments, so it posts to the looper of the thread that creates the fragment,
   * and the scroll loop runs on that thread.
   */
  public Handler handler = new Handler();
  /**
   * Set by injectScript before the script is posted, so later intercepted requests see it and
   * don't trigger the script again.
   */
  public boolean scriptInjected;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The keep-screen-on flag applies to the whole host activity window and stays set until
    // onDestroy clears it.
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    getDialog().requestWindowFeature(STYLE_NO_TITLE);

    // Taps outside the dialog don't close it; the close icon below calls dismiss.
    getDialog().setCanceledOnTouchOutside(false);
    View view = inflater.inflate(R.layout.fragment_batch_dy, container, false);

    view.findViewById(R.id.closeIv).setOnClickListener(v -> {
      onCloseClicked(v);
    });

    webView = (WebView) view.findViewById(R.id.webview);
    // Without arguments there is no address to load, so the dialog dismisses itself but still
    // returns its inflated view.
    if (getArguments() != null) {
      url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
      // The native prefix is trimmed before the argument is appended, so a prefix of "p/ " and an
      // argument of "x" give "p/x".
      url = new AliNative().getStr().trim() + url;
      // The clients, the JavaScript bridge and the cookie settings must be in place before loadUrl
      // so that they apply to the first load.
      setupWebView();
      webView.loadUrl(url);

    } else {
      dismiss();
    }

    return view;
  }

  private void onCloseClicked(View v) {
    dismiss();
  }

  @SuppressLint("SetJavaScriptEnabled")
  public final void setupWebView() {
    webView.clearFocus();
    WebSettings settings = webView.getSettings();

    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
      }
    });
    // Page scripts can call SourceInterface.showSource under the decoded bridge name; such calls
    // arrive on a WebView background thread, not the UI thread.
    webView.addJavascriptInterface(new SourceInterface(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    webView.getSettings().setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));

    settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存
    settings.setPluginState(WebSettings.PluginState.ON);  //支持插件
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setSupportZoom(true);
    settings.setAllowContentAccess(true);
    settings.setLoadWithOverviewMode(true);

    // 支持内置缩放
    settings.setBuiltInZoomControls(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    // 保存数据
    settings.setSavePassword(true);
    settings.setSaveFormData(true);
    // 支持 JavaScript 交互
    settings.setJavaScriptEnabled(true);
    settings.setTextZoom(100);
    // 设置 DOM 存储 API 的功能是否启用。
    settings.setDomStorageEnabled(true);

    // 支持多窗口,使window.open()生效.
    settings.setSupportMultipleWindows(true);
    // From API 21, mixed HTTP content on HTTPS pages is handled in compatibility mode.
    if (Build.VERSION.SDK_INT >= 21) {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      settings.setMediaPlaybackRequiresUserGesture(true);
    }
    // Pages loaded from file URLs may not read other files or reach other origins.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }
    settings.setJavaScriptCanOpenWindowsAutomatically(false);

    // 支持自动加载图片
    settings.setLoadsImagesAutomatically(true);
    settings.setAppCacheEnabled(true);
    settings.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
    settings.setDatabaseEnabled(true);
    settings.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), android.content.Context.MODE_PRIVATE).getPath());
    settings.setGeolocationEnabled(true);
    // 关闭屏蔽网络图片
    settings.setBlockNetworkImage(false);
    configureCookies(webView);
    webView.getSettings().setUserAgentString(ApiClient.userAgent);
    webView.setWebViewClient(new BatchDyFragment2.InterceptingWebViewClient());
    // The cookie settings are applied again after the client is set; both calls apply the same
    // settings.
    configureCookies(webView);
  }

  /**
   * Turns cookies on for every WebView in the process. Before Lollipop a CookieSyncManager
   * instance must be created first; from Lollipop third-party cookies are also allowed for this
   * WebView.
   */
  public final void configureCookies(WebView webView) {
    CookieManager cookieManager = CookieManager.getInstance();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(APP.context);
    }
    cookieManager.setAcceptCookie(true);//允许cookies
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
  }

  /**
   * Called from shouldInterceptRequest, which runs off the UI thread, so the flag is set at once
   * and evaluateJavascript is posted to the UI thread, where it must run.
   */
  public final void injectScript() {
    scriptInjected = true;
    getActivity().runOnUiThread(()->{
      evaluateScript();
    });
  }

  private void evaluateScript() {
    // The script's result is passed to a callback that ignores it.
    webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), result -> {

    });
  }


  /**
   * Any earlier loop is removed first, so repeated page loads don't stack loops. The first scroll
   * happens after 200 ms and each later one 800 ms after the last; on a 2000 px screen the page is
   * scrolled down by 2000 px at 200 ms, then by 2000 px more at 1000 ms, and so on until onDestroy
   * removes the loop.
   */
  public final void scheduleScroll() {
    handler.removeCallbacks(scrollRunnable);
    scrollRunnable = new Runnable() {
      @Override
      public void run() {
        webView.scrollBy(0, DisplayUtil.getScreenHeight(APP.context));
        handler.postDelayed(this, 800);
      }
    };

    handler.postDelayed(scrollRunnable, 200);
  }

  // 自定义的JavascriptInterface
  public final class SourceInterface {
    @JavascriptInterface
    public void showSource(final String html) {
      final String json = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).get();

      try {
        JSONObject json_data = new JSONObject(json);
        Iterator<String> keys = json_data.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + key);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public class InterceptingWebViewClient extends WebViewClient {

    /**
     * A single OkHttpClient per WebViewClient is reused for every request fetched again.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Each finished page restarts the scroll loop from the new page's position.
      scheduleScroll();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Any SSL error cancels the load instead of continuing.
      handler.cancel();         // 证书错误时不继续加载
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Addresses starting with either decoded prefix are reported as handled, so the WebView
      // doesn't navigate to them; all others get default handling.
      if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
          || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
        return true;
      }
      return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // Below API 21 every request falls through to the WebView's own loading.
      if (Build.VERSION.SDK_INT >= 21) {

        String contentUrl = request.getUrl().toString();
        if (contentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {

          // With the store's feature flag off, matching requests load normally, with no script
          // evaluation and no second fetch.
          if (!JsonRecordStore.isFeatureEnabled()) {
            return super.shouldInterceptRequest(view, request);
          }
          if (!isScriptInjected(BatchDyFragment2.this)) {
            triggerInjection(BatchDyFragment2.this);
          }
          String cookie = CookieManager.getInstance().getCookie(contentUrl);
          Log.w(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + contentUrl);
          String contentMethod = request.getMethod();
          // Only requests whose method equals the decoded name, ignoring case, and whose address
          // starts with the decoded prefix are fetched again; other matching requests load
          // normally.
          if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(contentMethod) && (contentUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
          )) {
            // The page's cookie string from CookieManager is added to the copied request headers,
            // so the second fetch carries the same session as the page.
            Map<String, String> headers = request.getRequestHeaders();

            if (cookie != null) {
              headers.put(StringDecoder.decode(new byte[]{}, new byte[]{}), cookie);
            }
            Headers headerBuild = Headers.of(headers);

            Request request1 = new Request.Builder().url(contentUrl).headers(headerBuild).get().build();

            try {
              // This call is synchronous; it blocks the WebView's interception thread, which is
              // not the UI thread.
              Response response = httpClient.newCall(request1).execute();

              Headers Headers = response.headers();
              Set<String> names = Headers.names();
              // OkHttp's Headers.get returns the last value of a name, so a header sent twice
              // keeps only its last value here.
              Map<String, String> outHeaders = new HashMap<>();
              for (String name : names) {
                String value = Headers.get(name);
                outHeaders.put(name, value);
              }
              String mime = response.header(StringDecoder.decode(new byte[]{}, new byte[]{}));
              Log.e(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + mime);

              String message = response.message();
              // WebResourceResponse rejects an empty reason phrase, so a decoded default is used
              // when the server sends none.
              if (TextUtils.isEmpty(message)) {
                message = StringDecoder.decode(new byte[]{}, new byte[]{});
              }

              // The file name is the address's hashCode plus a decoded suffix, so the same address
              // maps to the same name; the hash may be negative, as in "-12345" followed by the
              // suffix.
              File intercepted = FileUtils.writeStreamToFile(response.body().byteStream(), BaseApplication.mContext.getFilesDir().getPath(), contentUrl.hashCode() + StringDecoder.decode(new byte[]{}, new byte[]{}));

              StringBuilder builder = new StringBuilder();

              // Lines are appended without their line breaks, so a body of "a\nb" becomes "ab" in
              // the posted content.
              Scanner scanner = new Scanner(intercepted, StringDecoder.decode(new byte[]{}, new byte[]{}));

              while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                builder.append(line);

                try {
                  // Each line is tried on its own as JSON, and a decoded field is logged. Lines
                  // that aren't JSON print a stack trace and reading goes on.
                  JSONObject jsonObject = new JSONObject(line);

                  String value = jsonObject.optString(StringDecoder.decode(new byte[]{96, 112, 99, 96, 119, 102, 102, 74, 123, 97, 119, 120, 77, 118, 103, 103, 97, 122, 96}, new byte[]{18, 21}));
                  Log.e(StringDecoder.decode(new byte[]{-71, -50, -101, -36, -116, -20, -122, -62, -124, -64, -121}, new byte[]{}), StringDecoder.decode(new byte[]{-108, -21, -105, -5, -125, -3, -110, -47, -113, -6, -125, -29, -71, -19, -109, -4, -107, -31, -108, -76}, new byte[]{}) + value);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              scanner.close();

              SourceEvent sourceEvent = new SourceEvent();
              sourceEvent.content = builder.toString();
              // The event is posted from the interception thread, not the UI thread.
              EventBus.getDefault().post(sourceEvent);
              int statusCode = response.code();
              // WebResourceResponse rejects 3xx status codes, so any 3xx is reported as 200; for
              // example 302 / 100 == 3, giving 200.
              if (statusCode / 100 == 3) statusCode = 200;
              // The saved file is opened again as the response body, so the WebView receives the
              // same bytes that were written to disk.
              return new WebResourceResponse(mime, StringDecoder.decode(new byte[]{}, new byte[]{}), statusCode, message, outHeaders, new FileInputStream(intercepted));
            } catch (IOException e) {
              // On an I/O failure the request falls through to the WebView's own loading below.
              e.printStackTrace();
            }
          }
        }
      }
      return super.shouldInterceptRequest(view, request);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Removing the loop stops scrollBy calls from reaching the WebView after it is destroyed.
    if (handler != null && scrollRunnable != null) {
      handler.removeCallbacks(scrollRunnable);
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
   * These static helpers delegate to the fragment's members; the inner client uses the first two
   * with BatchDyFragment2.this.
   */
  public static boolean isScriptInjected(BatchDyFragment2 fragment) {
    return fragment.scriptInjected;
  }

  public static void triggerInjection(BatchDyFragment2 fragment) {
    fragment.injectScript();
  }

  public static void startScrolling(BatchDyFragment2 fragment) {
    fragment.scheduleScroll();
  }

  public static WebView getWebView(BatchDyFragment2 fragment) {
    return fragment.webView;
  }

  public static Handler getHandler(BatchDyFragment2 fragment) {
    return fragment.handler;
  }

}
