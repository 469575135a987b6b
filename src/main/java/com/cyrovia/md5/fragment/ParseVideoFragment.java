/*
 * Shows a dialog that loads a video page in an embedded web view, collects candidate video
 * addresses from it and posts them once as a ParseResultEvent on EventBus before closing.
 * Addresses come from three places: network requests seen by the web view client, page HTML handed
 * back through a JavaScript interface, and a countdown timer that ends the search with whatever
 * has been gathered. The resultPosted flag ensures only the first finish posts anything. The user
 * can also open a grid of stored entries to reload the same video through another page or hand it
 * to a different parse dialog.
 */
package com.cyrovia.md5.fragment;

import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util.LoadingDialog;
import app.util2.ScreenUtil;
import app.util2.SignatureChecker;
import app.util2.UrlUtils;
import app.video.parse.ParseDialogHelper;
import app.main.core.event.parse.ParseResultEvent;
import app.lib.web.request.RequestUtils;

import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import org.greenrobot.eventbus.EventBus;
import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseVideoFragment extends DialogFragment {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public View rootView;
    public AgentWeb agentWeb;
    public String videoId;
    public WebView webView; //当前web页面

    /**
     * Request-captured addresses are inserted at index 0, so the newest capture comes first; this
     * is the list that gets posted.
     */
    public ArrayList<String> sniffedUrls = new ArrayList<>();
    /**
     * Looser media matches seen while the checkbox is on; copied into sniffedUrls only if nothing
     * else was found by finish time.
     */
    public ArrayList<String> fallbackUrls = new ArrayList<>();
    public boolean resultPosted; // the result is handed on once, then the dialog closes

    public String pageTitle;
    public CheckBox checkBox;

    /**
     * The title is stored only when non-empty, so initData can tell the two argument shapes apart
     * by that key.
     */
    public static ParseVideoFragment newInstance(String url, @Nullable String title) {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        if (!TextUtils.isEmpty(title)) {
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
        }
        ParseVideoFragment fragment = new ParseVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taps outside do not cancel, so the dialog closes only through the close button, a posted
        // result, the timer or a grid hand-off.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // initWebView must run first: it creates rootView and checkBox, which initListener and
        // initData dereference.
        initWebView(inflater, container);
        initListener();
        initData();
        return rootView;
    }

    public final void initWebView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_parse_video_agent, container, false);
        LinearLayout webLl = rootView.findViewById(R.id.webLl);

        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(webLl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .closeIndicator()
                .setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // Kept so finishWithResult can send the page title along with the
                        // addresses.
                        pageTitle = title;
                    }
                })
                .setWebViewClient(new ParseVideoWebViewClient())
                .createAgentWeb()
                .ready()
                .go(videoId);

        webView = agentWeb.getWebCreator().getWebView();
        // Registers InJavaScriptLocalObj so page script can call showSource with the page HTML.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        checkBox = rootView.findViewById(R.id.checkbox);
    }

    public final void initData() {
        // Defaults to true when nothing is stored; the checked state selects strict matching in
        // interceptRequest.
        boolean autoClose = (boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        checkBox.setChecked(autoClose);

        String webUrl = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // With the extra argument the page is that base plus videoId; otherwise videoId is the
        // text after the first separator, e.g. separator absent gives indexOf -1, so substring(0)
        // keeps the whole address.
        if (!TextUtils.isEmpty(webUrl)) {
            videoId = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            loadUrl2(webUrl + videoId);
        } else {
            String videoUrl = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            videoId = videoUrl.substring(videoUrl.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
            loadUrl2(videoUrl);
        }
        // The switch row is offered only when videoId is itself a valid URL; the same test picks
        // the timer length.
        if (!UrlUtils.isValidUrl(videoId)) {
            rootView.findViewById(R.id.switchLl).setVisibility(View.GONE);
        }
        startCountdown();
    }

    public final void initListener() {
        rootView.findViewById(R.id.switchLl).setOnClickListener((v -> {
            showHistoryGrid();
        }));

        rootView.findViewById(R.id.closeIv).setOnClickListener((this::onCloseClick));

        checkBox.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            // Persists the choice so the next dialog starts with the same matching mode.
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked);
        }));
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Disposing the timer stops it from calling finishWithResult after the fragment is gone.
        if (disposable != null) {
            disposable.dispose();
        }
        if (agentWeb != null) {
            agentWeb.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
//宽度为屏宽、高度为屏高的一半
        Point realScreenSize = ScreenUtil.getRealScreenSize(APP.context);
        // Full screen width and half its height, e.g. 1080x2340 gives a 1080x1170 dialog.
        getDialog().getWindow().setLayout(realScreenSize.x, realScreenSize.y / 2);
    }


    public class ParseVideoWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs a fixed decoded address in the finished page's view after every page load, not
            // just the first.
            view.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        @Override
        @RequiresApi(api = 21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning true cancels navigation, so only addresses matching the pattern are
            // followed.
            if (!url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (handler != null) {
                // Cancelling rejects the page on any certificate error instead of loading it.
                handler.cancel();
            }

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This callback runs off the UI thread; posting to the view serializes list
                // updates with the rest of the fragment, while the request itself still proceeds
                // unchanged.
                webView.post(() -> interceptRequest(ParseVideoFragment.this, request));
            }
            return super.shouldInterceptRequest(webView, request);
        }

    }

    // 勾选时只有严格匹配的请求立即结束，宽松匹配的留作备用
    public final void interceptRequest(ParseVideoFragment fragment, WebResourceRequest request) {
        // Requests arriving after the result was posted are ignored.
        if (resultPosted) {
            return;
        }
        if (checkBox.isChecked()) {
            // Strict mode: only a request passing the strict video test finishes at once; a
            // repeated address is skipped.
            if (RequestUtils.isVideoRequest(request, true)) {
                String url = RequestUtils.getUrl(request);
                if (!fragment.sniffedUrls.contains(url)) {
                    fragment.sniffedUrls.add(0, url);

                    finishWithResult();
                }
            } else if (RequestUtils.isMediaRequest(request)) {
                String url = RequestUtils.getUrl(request);
                if (!fragment.fallbackUrls.contains(url)) {
                    fragment.fallbackUrls.add(url);
                }
            }
        } else {
            // Without the checkbox any new media request ends the search immediately.
            if (RequestUtils.isMediaRequest(request)) {
                String url = RequestUtils.getUrl(request);
                if (!fragment.sniffedUrls.contains(url)) {
                    fragment.sniffedUrls.add(0, url);

                    finishWithResult();
                }
            }
        }
    }

    public Disposable disposable;

    public final void finishWithResult() {
        SignatureChecker.logError(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + sniffedUrls);


        // Dismissing first still leaves the lists intact, since they are fields read below.
        dismiss();
        // 没有嗅探到地址时改用备用地址
        if (sniffedUrls.size() == 0 && fallbackUrls.size() > 0) {
            sniffedUrls.addAll(fallbackUrls);
        }
        // Set before posting so any request still queued on the view returns early.
        resultPosted = true;
        EventBus.getDefault().post(new ParseResultEvent(sniffedUrls, pageTitle));
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // JavascriptInterface calls arrive on a background thread, so parsing is moved to the
            // view's thread.
            webView.post(() -> parseSource(ParseVideoFragment.this, html));
        }

    }

    private void parseSource(ParseVideoFragment fragment, String html) {
        fragment.extractVideoUrls(html);
    }

    public final void extractVideoUrls(String html) {
        // Page HTML arrived, so the global loading dialog is closed.
        LoadingDialog.dismissDialog();
        // The HTML is consulted only when no request has produced an address; it adds to
        // sniffedUrls but does not post, leaving that to the timer or a later request.
        if (sniffedUrls.size() <= 0 && fallbackUrls.size() <= 0) {
            String sourceId = Xsoup.select(html, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
            // The selected value is used only if non-empty, accepted by isValidCode and starting
            // with the expected prefix.
            if (!TextUtils.isEmpty(sourceId) && AppUtils.isValidCode(sourceId) && sourceId.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                sniffedUrls.add(sourceId);
            } else {
                // Otherwise every regex match contributes its first group, skipping duplicates.
                Matcher matcher = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}), Pattern.CASE_INSENSITIVE).matcher(html);
                while (matcher.find()) {
                    String source = matcher.group(1);
                    if (!sniffedUrls.contains(source)) {
                        sniffedUrls.add(source);
                    }
                }
            }
        }
    }

    public final void loadUrl2(String url) {
        // Null headers take the plain loadUrl path.
        loadUrlWithHeaders(url, null);
    }

    public final void loadUrlWithHeaders(String url, Map<String, String> headerMap) {
        if (headerMap != null) {
            agentWeb.getUrlLoader().loadUrl(url, headerMap);
        } else {
            agentWeb.getUrlLoader().loadUrl(url);
        }
    }

    public final void showHistoryGrid() {
        try {
            // The running timer is stopped so the old page cannot finish the dialog while another
            // is chosen.
            if (disposable != null) {
                disposable.dispose();
            }
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.stopLoading();

            // Stored as a JSON array string; an empty default means no grid is shown.
            String listString = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            if (!TextUtils.isEmpty(listString)) {
                JSONArray jsonArray = new JSONArray(listString);
                ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jx = jsonArray.getJSONObject(i);
                    jsonObjects.add(jx);
                }

                RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
                // Four entries per row.
                recyclerView.setLayoutManager(new GridLayoutManager(APP.context, 4));
                BaseQuickAdapter<JSONObject, BaseViewHolder> adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_jx_url, jsonObjects) {
                    @Override
                    public void convert(BaseViewHolder holder, JSONObject data) {
                        holder.setText(R.id.nameTv, data.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    }
                };
                adapter.setOnItemClickListener(((adapter1, view, position) -> {
                    // The grid hides as soon as an entry is chosen.
                    recyclerView.setVisibility(View.INVISIBLE);
                    JSONObject jx = adapter.getItem(position);
                    String url1 = jx.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Entries with this key reload the video in place with four headers, one taken
                    // from the entry, and restart the countdown; others pass videoId and the entry
                    // address to a new parse dialog and close this one.
                    if (jx.has(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        String headerValue = jx.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        headers.put(StringDecoder.decode(new byte[]{}, new byte[]{}), headerValue);
                        headers.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        headers.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        loadUrlWithHeaders(url1 + videoId, headers);

                        startCountdown();
                    } else {
                        ParseDialogHelper parseDialogHelper = new ParseDialogHelper();
                        parseDialogHelper.showParse(videoId, url1, getActivity().getSupportFragmentManager());
                        dismiss();
                    }
                }));
                recyclerView.setAdapter(adapter);

                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored so onDestroy and showHistoryGrid can cancel the pending timer.
     */
    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

    // 计时结束后以当前已嗅探到的地址结束
    public final void startCountdown() {
        // 16 seconds when videoId is a valid URL, otherwise 35.
        int duration = UrlUtils.isValidUrl(videoId) ? 16 : 35;
        // Emits once after the delay on the main thread and finishes with whatever was collected,
        // even an empty list.
        Observable.timer(duration, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> setDisposable(disposable)).subscribe((aLong) -> {
            onParseResult(aLong);
        }, (throwable) -> throwable.printStackTrace());
    }

    /**
     * The emitted timer value is ignored; reaching here just means time ran out.
     */
    private void onParseResult(Object aLong) throws Exception {
        finishWithResult();
    }
}
