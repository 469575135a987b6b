/*
 * Shows a dialog that loads a page in a WebView, then repeatedly runs a script in it until the
 * script yields a usable address. It downloads that address into the external cache directory and
 * opens the file. onCreateView reads the address argument, configures the WebView and loads it.
 * Each onPageFinished starts a 300 ms polling loop whose subscription is stored in disposable. The
 * script callback stops the loop and calls download, whose callbacks show progress and, on
 * success, open the file and close the dialog. onDestroy disposes whatever loop is still running.
 */
package com.cyrovia.md5.fragment;

import app.download.DownloadUtil;
import app.main.file.FileOpener;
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
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ParseLzFrag extends DialogFragment {


    public static final String ARG_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public WebView webView;

    public String url;
    /**
     * Updated from the page title, though download names the file from the argument title instead.
     */
    public String title;
    /**
     * May be null if the layout lacks the view; updateProgressText checks before writing.
     */
    public TextView progressView;
    /**
     * The current polling subscription; setDisposable replaces it on every page finish.
     */
    public Disposable disposable;

    /**
     * 创建实例
     *
     * @param title 视频标题
     * @param url   播放地址
     * @return 实例对象
     */
    public static ParseLzFrag newInstance(String title, String url) {
        ParseLzFrag fragment = new ParseLzFrag();
        Bundle arg = new Bundle();
        // These keys must match the ones read in download and onCreateView.
        arg.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
        arg.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        fragment.setArguments(arg);
        return fragment;
    }

    public final void download(String videoUrl) {
        String title = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        File outDir = APP.context.getExternalCacheDir();
        // The file is named after the argument title, or after the current time in milliseconds
        // when the title is empty, e.g. "1234567890123".
        File outFile = new File(outDir, TextUtils.isEmpty(title) ? "" + System.currentTimeMillis() : title);
        // Each callback re-emits its value on the main thread before touching views or dismissing.
        DownloadUtil.getInstance().downloadFile(videoUrl, outFile.getPath(), new DownloadUtil.DownloadCallback() {

            @Override
            public void onSuccess(File file) {
                // Only files whose name ends with the expected suffix are opened; any other
                // finished download stays in the cache and the dialog stays open.
                if (file.getName().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    Observable.just(file.getPath())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(value -> openAndDismiss(value), error -> error.printStackTrace());
                }
            }

            private void openAndDismiss(String value) throws Exception {
                FileOpener.open(APP.context, new File(value).getName(), value);
                ParseLzFrag.this.dismiss();
            }

            @Override
            public void onProgress(int progress) {
                Observable.just(progress)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(value -> updateProgressText(value), error -> error.printStackTrace());
            }

            private void updateProgressText(Integer value) throws Exception {
                if (progressView != null) {
                    progressView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + value + StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }

            // A failed download changes nothing on screen and leaves the dialog open.
            @Override
            public void onError() {

            }
        });
    }

    public final void configureWebView() {
        webView.clearFocus();
        // Scripts must be enabled for the polling in onPageFinished to return values.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setUserAgentString(ApiClient.userAgent);
        webView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebViewClient(new LzWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String titleStr) {
                super.onReceivedTitle(view, titleStr);
                title = titleStr;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View rootView = inflater.inflate(R.layout.fragment_parse_video, container, false);
        View topView = rootView.findViewById(R.id.topRl);
        // INVISIBLE hides the header while keeping its space in the layout.
        if (topView != null) {
            topView.setVisibility(View.INVISIBLE);
        }
        webView = rootView.findViewById(R.id.webview);
        progressView = rootView.findViewById(R.id.progressTv);
        // Without arguments nothing is configured or loaded and the dialog closes at once.
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            configureWebView();
            webView.loadUrl(url);
        } else {
            ParseLzFrag.this.dismiss();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop so no script runs against a destroyed WebView.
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

    @Override
    public void onResume() {
        super.onResume();
        Point size = ScreenUtil.getRealScreenSize(APP.context);
        // Full screen width and half the real height, as in the live sniffing dialog.
        getDialog().getWindow().setLayout(size.x, size.y / 2);
    }

    private void setDisposable(Disposable disposable) {
        if (this.disposable != null) { // a page loaded again replaces the earlier polling
            this.disposable.dispose();
        }
        this.disposable = disposable;
    }

    public class LzWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // 页面加载完成后执行脚本，拿到结果后开始下载
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript needs KitKat; on older devices no polling starts and nothing
                // is downloaded.
                Observable.interval(300L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(rd -> setDisposable(rd))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long value) throws Exception {
                                view.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // The result must be non-empty and longer than 5
                                        // characters, so a JSON null result ("null", 4 characters)
                                        // or an empty quoted string keeps the loop running.
                                        if (!TextUtils.isEmpty(value) && value.length() > 5) {
                                            if (disposable != null) {
                                                // Stops further ticks before the download starts, so
                                                // it is requested once per page load.
                                                disposable.dispose();
                                            }
                                            // Removes every occurrence of the marker string from
                                            // the script result before the prefix check.
                                            String videoUrl = value.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                                            // A result without the prefix is dropped after polling
                                            // has already stopped, so this page load ends without
                                            // a download.
                                            if (videoUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                                download(videoUrl);
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of continuing.
            handler.cancel();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView from navigating to addresses with either prefix.
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same rule for the older string-based callback.
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
            ) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
