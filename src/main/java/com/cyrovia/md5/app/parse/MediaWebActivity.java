/*
 * Shows a web page in a WebView, watches its network requests for media addresses and hands a
 * chosen address to FileOpener. handleIntent reads the title and url from the intent, initView
 * builds the WebView with its clients and a JavaScript bridge, and initData loads the url.
 * Requests seen by shouldInterceptRequest pass through captureMediaUrl, which stores parsedUrl and
 * posts a script injection to the UI thread, while every page start clears parsedUrl. The parse
 * menu item or the bridge's play() runs parseCurrentPage, and a ParseResultEvent from the event
 * bus opens its first url.
 */
package com.cyrovia.md5.app.parse;

import app.util.ToastUtils;
import app.core.StringDecoder;
import app.video.parse.ParseDialogHelper;
import app.main.core.event.parse.ParseResultEvent;
import app.util2.UrlUtils;
import app.util2.AppUtils;
import app.main.file.FileOpener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

public class MediaWebActivity extends BaseActivity {

    public static final String TAG2 = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String pageTitle;
    public String targetUrl;
    public ProgressBar progressBar;
    public WebView webView;
    /**
     * jsPrefix and jsSuffix are joined into the script that runs after matching pages finish and
     * after each captured media address.
     */
    public String jsPrefix = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String jsSuffix = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Last media address captured on the current page; empty means none, and onPageStarted resets
     * it so an address from an earlier page is not opened.
     */
    public String parsedUrl = "";

    @Override
    public void handleIntent(Intent intent) {
        // A null intent leaves targetUrl null, so initData finishes the activity.
        if (null == intent) return;
        pageTitle = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        targetUrl = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        // With no url there is nothing to show, so the activity finishes; showHelpOnce still runs
        // after finish() is called.
        if (TextUtils.isEmpty(targetUrl)) {
            finish();
        } else {
            webView.loadUrl(targetUrl);
        }
        showHelpOnce();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webview);
        // The bridge is exposed to page JavaScript under a decoded name, letting the page reach
        // parseCurrentPage through PlayBridge.play.
        webView.addJavascriptInterface(new PlayBridge(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webView的大小
        // This setting exists from API 17, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }
        webView.getSettings().setBlockNetworkImage(false);
        // From Lollipop on, https pages may load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides only at exactly 100 and shows for any other value, so it reappears
                // when a new load reports progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title argument is ignored; updateTitle reads it from the history list
                // instead.
                updateTitle();
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Url given to the latest onPageStarted, compared against in shouldOverrideUrlLoading.
            public String startedUrl;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + view + StringDecoder.decode(new byte[]{}, new byte[]{}) + url + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // String.matches needs the whole url to match the decoded pattern, not just a part
                // of it. API 19 and above run the script with evaluateJavascript and discard its
                // result; older versions load it as a url.
                if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        view.evaluateJavascript(jsPrefix + jsSuffix, s -> {
                        });
                    } else {
                        view.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}) + jsPrefix + jsSuffix);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                this.startedUrl = url;
                // Clearing here keeps parseCurrentPage from opening an address captured on the
                // previous page.
                parsedUrl = "";
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebResourceRequest exists from API 21, so older versions capture nothing. This
                // callback runs off the UI thread, which is why captureMediaUrl posts its
                // injection through runOnUiThread.
                if (Build.VERSION.SDK_INT >= 21) {
                    captureMediaUrl(request);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    // Urls whose scheme is neither of the two decoded schemes are swallowed by
                    // returning true, so the WebView does not navigate to them.
                    if (!scheme.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{})) && !scheme.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        return true;
                    }
                }
                // A request for the same url as the page just started is loaded directly and
                // marked handled; any other url gets the default behaviour.
                if (this.startedUrl != null && this.startedUrl.equals(url)) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

        });
    }

    /**
     * Takes the title from the current history item, then strips text matching the decoded regex;
     * with no current item pageTitle keeps its old value, and a null title leaves it null.
     */
    public final void updateTitle() {
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        WebHistoryItem currentItem = webBackForwardList.getCurrentItem();
        if (null != currentItem) {
            pageTitle = currentItem.getTitle();
            if (null != pageTitle) {
                pageTitle = pageTitle.replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
            updateTitle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_web, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a webView that initView never set.
        if (null != webView) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is consumed by returning true for every item, including unknown ones.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_help) {
            showHelpDialog();
        } else if (item.getItemId() == R.id.action_parse) {
            parseCurrentPage();
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_media_web;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPlaySelect(ParseResultEvent event) {
        ArrayList<String> urls = event.urls;
        // Events with no urls are ignored; otherwise only the first url is opened, with the
        // current page title.
        if (urls == null || urls.size() <= 0) return;
        if (event.urls.size() >= 1) {
            String url = event.urls.get(0);
            FileOpener.open(MediaWebActivity.this, pageTitle, url);
        }
    }

    /**
     * Only urls starting with the decoded prefix pass, and of those only ones with a non-empty
     * value for the decoded header or accepted by AppUtils.isValidName.
     */
    public final void captureMediaUrl(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
            return;
        Map<String, String> headers = request.getRequestHeaders();
        String range = headers.get(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (TextUtils.isEmpty(range) && !AppUtils.isValidName(url)) {
            return;
        }
        // For an accepted url holding the decoded marker after position 0, the text from the
        // marker on is searched with the decoded regex, and the first match replaces url only if
        // it is accepted too. A marker at index 0 gives indexOf 0, which fails the check, so the
        // url is kept as is.
        if (AppUtils.isValidName(url) && url.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0) {
            String innerUrl = url.substring(url.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = pattern.matcher(innerUrl);
            if (matcher.find()) {
                String innerFoundUrl = matcher.group();
                if (AppUtils.isValidName(innerFoundUrl)) {
                    url = innerFoundUrl;
                }
            }
        }
        // Each captured request overwrites parsedUrl, so the last one seen on the page wins, and
        // each one injects the script again.
        parsedUrl = url;
        scheduleInjection();
    }

    public final void parseCurrentPage() {
        String pageUrl = webView.getUrl();
        // A page address accepted by UrlUtils.isValidUrl goes to the parse dialog; otherwise the
        // captured address is opened, or a toast is shown when nothing was captured since the page
        // started.
        if (UrlUtils.isValidUrl(pageUrl)) {
            ParseDialogHelper mHelper = new ParseDialogHelper();
            mHelper.showDefaultParse(pageUrl, getSupportFragmentManager());
        } else {
            if (TextUtils.isEmpty(parsedUrl)) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                FileOpener.open(MediaWebActivity.this, pageTitle, parsedUrl);
            }
        }
    }

    public final void scheduleInjection() {
        // shouldInterceptRequest calls this from a background thread, so the WebView work is
        // posted to the UI thread.
        runOnUiThread(() -> injectScript());
    }

    private void injectScript() {
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(jsPrefix + jsSuffix, s -> {
            });
        } else {
            webView.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}) + jsPrefix + jsSuffix);
        }
        // The toast uses the application context from APP rather than this activity.
        ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void showHelpOnce() {
        // The decoded flag defaults to true, so the first call stores false and shows the dialog;
        // commit writes synchronously before the dialog appears, and later calls do nothing.
        if (getPreferences(Context.MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true)) {
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
            showHelpDialog();
        }
    }

    public final void showHelpDialog() {
        // Touching outside does not close the dialog; the positive button has no listener and only
        // dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show().setCanceledOnTouchOutside(false);
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so play() posts
     * parseCurrentPage to the UI thread, where webView.getUrl may be called.
     */
    public final class PlayBridge {

        @JavascriptInterface
        public void play() {
            runOnUiThread(() -> runParse());
        }

        private void runParse() {
            parseCurrentPage();
        }
    }

}
