/*
 * Shows a borderless dialog that loads a page in a WebView, pulls a download address out of it
 * with JavaScript, downloads that file and unpacks it into a save directory. Each time a page
 * finishes loading, DownloadWebViewClient records the page title and starts a 300 ms poll that
 * runs a script until it yields a usable result, which is then passed to download. download saves
 * the file in the external cache under a name derived from the title and reports progress to
 * progressView. On success it unzips the archive into savePath on an IO thread, deletes the
 * downloaded file and dismisses the dialog. The shared subscription field holds the most recent
 * poll.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.util2.FileUtils;
import app.util2.ScreenUtil;
import app.download.DownloadUtil;
import app.util.ApiClient;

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
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 下载弹窗Fragment
 */
public class DownLzFrag extends DialogFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    public String url;// 网页地址
    /**
     * Normalised in onCreateView to end with a decoded suffix; decompressDownload creates the
     * directory when it is absent and unzips into it.
     */
    public String savePath;// 保存目录
    /**
     * Written by both onReceivedTitle and onPageFinished; download turns the latest value into the
     * file name.
     */
    public String title;
    public WebView webView;
    public TextView progressView;
    /**
     * Only one poll is tracked: storeSubscription disposes the previous one before replacing it,
     * and requestDownloadUrl disposes it once a result arrives.
     */
    public Disposable subscription;

    public static DownLzFrag newInstance(String url, String savePath) {
        DownLzFrag fragment = new DownLzFrag();
        Bundle args = new Bundle();
        // url and savePath go under two decoded keys that onCreateView reads back with the same
        // decode calls.
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), savePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View root = inflater.inflate(R.layout.fragment_down_lz_res, container, false);
        View topRv = root.findViewById(R.id.topRl);
        if (topRv != null) {
            // INVISIBLE hides the top bar but keeps its space in the layout, unlike GONE.
            topRv.setVisibility(View.INVISIBLE);
        }
        webView = root.findViewById(R.id.webview);
        progressView = root.findViewById(R.id.progressTv);
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            savePath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Appends the decoded suffix only when it is absent, so the path never ends up with it
            // twice.
            if (!savePath.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) savePath += StringDecoder.decode(new byte[]{}, new byte[]{});
            setupWebView();// 配置WebView
            // No poll starts here; polling begins only from onPageFinished.
            webView.loadUrl(url);// 加载链接
        } else {
            dismiss();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清理rx定时任务
        if (subscription != null) {
            // Stops the current poll so no tick runs JavaScript on the WebView destroyed below.
            subscription.dispose();
        }

        // 清理webview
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
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        // Both dimensions come from point.x, so the height is half the screen width: a
        // 1080-pixel-wide screen gives a 1080 × 540 dialog.
        getDialog().getWindow().setLayout(point.x, point.x / 2);
    }

    /**
     * 下载网址内容
     */
    public final void download(String url) {
        File saveDir = APP.context.getExternalCacheDir();
        String name = fileNameOf(title);
        // When the title gives no usable name, the current time in milliseconds, written as
        // digits, names the file instead.
        File saveFile = new File(saveDir, name == null ? System.currentTimeMillis() + "" : name);
        DownloadUtil.getInstance().downloadFile(url, saveFile.getPath(), new DownloadUtil.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}) + file + StringDecoder.decode(new byte[]{}, new byte[]{}));
                String filename = file.getName();
                // Only files whose name ends with the decoded suffix are unpacked; any other
                // download stays in the cache and the dialog remains open.
                if (filename.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    // Unzipping runs on an IO thread, and the result comes back to the main
                    // thread, where dismissDialog closes the dialog.
                    Observable.just(file.getPath()).map(path -> decompressDownload(filename, saveFile, path)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        // 处理完成后关闭弹窗
                        .subscribe(dirPath -> dismissDialog(dirPath), throwable -> throwable.printStackTrace());
                }
            }

            @Override
            public void onProgress(int progress) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}) + progress
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // The value is moved to the main thread before it touches the TextView, whichever
                // thread DownloadUtil reports from.
                Observable.just(progress).observeOn(AndroidSchedulers.mainThread())
                    // 更新进度文本
                    .subscribe(value -> updateProgressText(value), throwable -> throwable.printStackTrace());

            }

            @Override
            public void onError() {
                // Only logs; the poll was already disposed when the address was found, so the
                // dialog stays open and nothing retries.
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            /**
             * 将下载的文件释放到保存目录，并删除下载的文件
             */
            private String decompressDownload(String name, File file, String path) throws Exception {
                // Any failure is caught and printed, so path is still returned and the dialog is
                // dismissed even when unpacking fails.
                try {
                    if (name.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        File dir = new File(savePath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // If unzipFile throws, the delete below is skipped and the downloaded file
                        // stays in the cache.
                        FileUtils.unzipFile(path, savePath);
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return path;
            }
        });
    }

    /**
     * 将标题转换为单层文件名
     */
    private static String fileNameOf(String name) {
        // Null or empty titles give null, so download falls back to a timestamp name.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Slashes, backslashes and NUL become underscores so the name stays a single path segment:
        // " a/b\c " becomes "a_b_c".
        String result = name.replace('/', '_').replace('\\', '_').replace('\0', '_').trim();
        // A name that is empty after trimming, or is "." or "..", would point at the directory or
        // its parent rather than a file, so it also gives null.
        if (result.isEmpty() || result.equals(".") || result.equals("..")) {
            return null;
        }
        return result;
    }

    /**
     * 更新下载进度文本
     */
    private void updateProgressText(Integer progress) throws Exception {
        if (progressView != null) {
            // A null view is skipped; otherwise the number is framed by two decoded strings.
            progressView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * 关闭弹窗
     */
    private void dismissDialog(String path) throws Exception {
        // 处理完毕后关闭弹窗
        dismiss();
    }

    /*设置WebView*/
    public final void setupWebView() {
        // 配置WebView
        final WebView mapWebView = webView;
        // Runs from onCreateView before loadUrl, so the client and user agent are in place for the
        // first page; JavaScript has to stay enabled because the download address comes from
        // evaluateJavascript.
        mapWebView.clearFocus();
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mapWebView.getSettings().setUserAgentString(ApiClient.userAgent);
        mapWebView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows HTTP subresources inside HTTPS pages from Lollipop on.
            mapWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mapWebView.setWebViewClient(new DownloadWebViewClient());
        mapWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 记录网页标题，用作下载文件名
                if (title != null) {
                    // split takes its argument as a regular expression, and [0] keeps the text
                    // before the first match; a title that starts with a match gives an empty
                    // string, and fileNameOf then falls back to a timestamp.
                    DownLzFrag.this.title = title.split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0].trim();
                }
            }
        });
    }

    // 内部类定义WebViewClient
    public class DownloadWebViewClient extends WebViewClient {
        /**
         * WebView calls this overload from API 24; older releases call the String overload below,
         * and both return true for the two decoded prefixes so the WebView does not navigate to
         * them.
         */
        @Override
        @RequiresApi(api = 21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;// 拦截加载
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;// 拦截加载
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // 网页加载完成事件
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Takes the finished page's title too, overwriting any value from onReceivedTitle with
            // the same split.
            String title = view.getTitle();
            if (title != null) {
                DownLzFrag.this.title = title.split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0].trim();
            }
            // evaluateJavascript exists only from KitKat, so older releases never poll and never
            // download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // interval(300 ms) first ticks after 300 ms and then every 300 ms, delivered on
                // the main thread where evaluateJavascript must be called; each finished page
                // starts a fresh poll, and storeSubscription drops the older one.
                Observable.interval(300L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(b -> storeSubscription(b))
                    .subscribe(aLong -> requestDownloadUrl(view, aLong));
            }
        }

        // 执行javascript获取下载地址
        private void requestDownloadUrl(WebView view, Long aLong) throws Exception {
            // The callback receives the script's result as a JSON-encoded string on the main
            // thread.
            view.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // A script returning null yields the four characters "null", and an empty
                    // string yields two quote characters, so length > 5 rejects both and polling
                    // continues.
                    if (!TextUtils.isEmpty(s) && s.length() > 5) {
                        // The poll stops as soon as a long enough result arrives, even if the
                        // prefix check below then rejects it; only a new page load starts polling
                        // again.
                        if (subscription != null) subscription.dispose();
                        // Every occurrence of a decoded substring is removed before the prefix
                        // test.
                        s = s.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                        if (s.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            // 发起下载
                            download(s);
                        }
                    }
                }
            });
        }

        // 处理证书错误
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();  // 证书错误时取消加载
        }

        /**
         * Runs from doOnSubscribe, before the first tick of the new poll.
         */
        private void storeSubscription(Disposable item) throws Exception {
            if (subscription != null) { // a page loaded again replaces the earlier polling
                subscription.dispose();
            }
            subscription = item;
        }
    }
}
