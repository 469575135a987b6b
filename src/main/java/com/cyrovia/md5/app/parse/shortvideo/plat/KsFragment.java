/*
 * Shows a half-screen dialog with an AgentWeb page built from an AliNative prefix plus the
 * caller's argument, and sends every resource request URL through handleUrl. Requests that match
 * one pair of markers record the page URL and run a script once. Requests that match the other
 * pair start polling, which runs a script every 400 ms. Strings that page JavaScript passes to
 * showSource are queried with Xsoup into either a picture set (while polling) or a video entry;
 * the result is posted as an SvInfo on the EventBus and the dialog dismisses. Unless the dialog is
 * destroyed first, a 15 second timer posts a PathHolder with the loaded address instead.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.util.ApiClient;
import app.core.StringDecoder;
import app.parse.model.item.PathHolder;
import app.util2.ScreenUtil;
import app.util2.SignatureChecker;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class KsFragment extends DialogFragment {
    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    public AgentWeb agentWeb;
    public String url;
    public WebView webView;
    public String pageUrl;
    /**
     * Subscription of the polling interval. showSource disposes it once enough pictures are found,
     * and onDestroy disposes it too.
     */
    public Disposable pollDisposable;
    public Disposable timeoutDisposable;
    /**
     * Set when polling starts and cleared when a page URL arrives. showSource reads it to choose
     * the picture path over the video path, and it stops a second interval from starting. It is
     * written on the request thread and read on the JavaScript bridge thread.
     */
    public boolean polling = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_parse_shortv, container, false);
        LinearLayout linearLayout = view.findViewById(R.id.webLl);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            AliNative aliNative = new AliNative();
            // With prefix "p/" and argument "42" the page loads "p/42", and this full string is
            // what the timeout fallback posts.
            url = aliNative.getStr().trim() + url;
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))
                    .closeIndicator()
                    .setWebViewClient(new KsWebViewClient())
                    .createAgentWeb()
                    .ready()
                    .go(url);
            webView = agentWeb.getWebCreator().getWebView();
            // Registers InJavaScriptLocalObj so page JavaScript can call showSource under the
            // decoded name.
            webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            webView.getSettings().setUserAgentString(ApiClient.baseUrl);
            // when nothing was parsed in time, hand the plain url on instead
            Observable.timer(15000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> setTimeoutDisposable(disposable))
                    .subscribe(t -> postResultAndDismiss(t));

        } else {
            dismiss();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing both subscriptions stops the polling and the fallback timer, so no PathHolder
        // is posted and no dismiss is called after destruction.
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
        }
        if (webView != null) {
            webView.stopLoading();
        }
        if (agentWeb != null) {
            agentWeb.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full real screen width, half its height; a 1080x2400 screen gives a 1080x1200 window.
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }

    private void setTimeoutDisposable(Disposable disposable) throws Exception {
        KsFragment.this.timeoutDisposable = disposable;
    }

    /**
     * The posted PathHolder carries url, which already includes the AliNative prefix.
     */
    private void postResultAndDismiss(Long t) throws Exception {
        PathHolder pathHolder = new PathHolder(this.url);
        EventBus.getDefault().post(pathHolder);
        KsFragment.this.dismiss();
    }

    /**
     * Called on the WebView's request thread for every resource. The two checks are independent,
     * so one URL matching both sets pageUrl, clears polling, then sets it again and starts an
     * interval.
     */
    public final void handleUrl(String docUrl) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + docUrl
                + StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (docUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || docUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // Clearing polling sends the next showSource call down the video branch and lets a
            // later matching request start a new interval.
            polling = false;
            pageUrl = docUrl;
            // evaluateJavascript has to run on the UI thread, so it is posted from this request
            // thread.
            KsFragment.this.getActivity().runOnUiThread(() -> evaluateSource());
        }

        if ((docUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                docUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))
                && !polling) {
            polling = true;
            // The first tick comes after 200 ms and the next ones every 400 ms; each runs
            // requestPageSource on the main thread. The interval runs until showSource finds at
            // least two pictures or the fragment is destroyed.
            Observable.interval(200, 400, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> setPollDisposable(disposable))
                    .subscribe(t -> requestPageSource(t));
        }
    }

    private void evaluateSource() {
        // The callback ignores whatever the script returns.
        webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}),
                result -> {
                }
        );
    }

    private void setPollDisposable(Disposable disposable) throws Exception {
        KsFragment.this.pollDisposable = disposable;
    }

    /**
     * Runs once per interval tick; the tick count t is unused and the script's return value is
     * discarded.
     */
    private void requestPageSource(Long t) throws Exception {
        webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}),
                result -> {

                });
    }


    public static KsFragment newInstance(String url) {
        KsFragment ksFragment = new KsFragment();
        Bundle bundle = new Bundle();
        // Stores the raw argument; onCreateView adds the AliNative prefix when it reads it back.
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        ksFragment.setArguments(bundle);
        return ksFragment;
    }

    public class KsWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Each request URL goes through handleUrl before the default null response lets the
            // WebView load it itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                KsFragment.interceptUrl(KsFragment.this, url);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String loadUrl = request.getUrl().toString();
            // Returning true cancels navigations that do not start with the decoded prefix, which
            // keeps the dialog on pages that do.
            if (!loadUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

    /**
     * Static accessors the inner classes use to read the fragment's polling state, subscription
     * and page URL.
     */
    public static boolean isPolling(KsFragment ksFragment) {
        return ksFragment.polling;
    }

    public static Disposable getPollDisposable(KsFragment ksFragment) {
        return ksFragment.pollDisposable;
    }

    public static String getPageUrl(KsFragment ksFragment) {
        return ksFragment.pageUrl;
    }

    public static void interceptUrl(KsFragment ksFragment, String url) {
        ksFragment.handleUrl(url);
    }


    /**
     * 如果pic，返回标题，音乐url，pic列表
     * 如果是视频，返回标题，封面，视频
     */
    public final class InJavaScriptLocalObj {
        /**
         * Called from page JavaScript on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void showSource(String html) {
            if (KsFragment.isPolling(KsFragment.this)) {
                List<String> listPic = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                if (listPic == null || listPic.size() == 0) {
                    // The second query is tried only when the first finds nothing.
                    List<String> listPic2 = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                    listPic = listPic2;
                }

                // At least two entries are needed; with fewer, nothing is posted and polling
                // continues to the next tick.
                if (listPic != null && listPic.size() >= 2) {
                    if (KsFragment.getPollDisposable(KsFragment.this) != null) {
                        KsFragment.getPollDisposable(KsFragment.this).dispose();
                    }

                    // Entries that start with the first prefix get a prefix added, entries with
                    // the second prefix are kept as they are, and all others are dropped. pics can
                    // therefore be shorter than listPic, or even empty.
                    ArrayList<String> pics = new ArrayList<>();
                    for (String string : listPic) {
                        if (string.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            pics.add(StringDecoder.decode(new byte[]{}, new byte[]{}) + string);
                        } else if (string.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                            pics.add(string);
                        }
                    }
                    // Xsoup get() gives the first match or null, so title and musicUrl can be null
                    // when the page lacks them.
                    String title = Xsoup.select(html,
                            StringDecoder.decode(new byte[]{}, new byte[]{})).get();

                    String musicUrl = Xsoup.select(html,
                            StringDecoder.decode(new byte[]{}, new byte[]{})).get();

                    // The same prefix completion as for pictures, applied to the single music URL.
                    if (musicUrl != null && musicUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        musicUrl = StringDecoder.decode(new byte[]{}, new byte[]{}) + musicUrl;
                    }
                    SvInfo svInfo = new SvInfo();
                    svInfo.setStatusCode(0);
                    svInfo.setTitle(title);
                    svInfo.setPic(true);
                    svInfo.setPicList(pics);
                    svInfo.setMusicUrl(musicUrl);
                    // dismiss comes before the post. Once the fragment is destroyed, onDestroy
                    // disposes the fallback timer, so no PathHolder follows.
                    KsFragment.this.dismiss();
                    EventBus.getDefault().post(svInfo);
                }

            } else {
                // The video branch runs whenever polling is off. The title falls back to the
                // second query when the first is null or empty.
                String title = Xsoup.select(html,
                        StringDecoder.decode(new byte[]{}, new byte[]{})).get();

                if (TextUtils.isEmpty(title)) {
                    title = Xsoup.select(html,
                            StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                }

                String cover = Xsoup.select(html,
                            StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                SvInfo svInfo = new SvInfo();
                svInfo.setStatusCode(0);
                svInfo.setTitle(title);
                svInfo.setCover(cover);
                // The video URL is the page URL recorded by handleUrl, not a value read from the
                // HTML; it is null if no matching request has been seen yet.
                svInfo.setVideoUrl(KsFragment.getPageUrl(KsFragment.this));
                KsFragment.this.dismiss();
                EventBus.getDefault().post(svInfo);
            }
        }

    }


}
