/*
 * Resolves a short-video page into an SvInfo inside a half-screen dialog, posts the result on the
 * default EventBus and then dismisses. When a remote config value matches a decoded flag, three
 * ShortVideoParser strategies run off the main thread, and each later strategy runs only when the
 * earlier result is null or has a nonzero status code. Otherwise an AgentWeb page loads the URL.
 * Request interception, the title callback and a JavaScript bridge that receives page HTML all
 * fill the shared svInfo, and a 20-second timer posts what was found or a PathHolder. onDestroy
 * releases the Disposables and agentWeb.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.util.ApiClient;
import app.core.StringDecoder;
import app.parse.model.item.PathHolder;
import app.util.ToastUtils;
import app.util2.JsonPrefs;
import app.util.HttpUtil;
import app.util2.SignatureChecker;
import app.util2.ScreenUtil;
import app.shortvideo.parse.ShortVideoParser;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;
import us.codecraft.xsoup.Xsoup;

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

import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DyFragment extends DialogFragment {
    public static final String TAG = StringDecoder
            .decode(new byte[]{}, new byte[]{});
    public View rootView;
    public AgentWeb agentWeb;
    public String videoPageUrl;
    public WebView webView;
    /**
     * Starts as ApiClient.baseUrl; shouldOverrideUrlLoading switches it to ApiClient.userAgent
     * once and rebuilds the page through initData, which applies this value.
     */
    public String userAgent = ApiClient.baseUrl;
    /**
     * Set by finishParsing so the two direct-play triggers (title received, video request seen)
     * post and dismiss at most once between them.
     */
    public boolean finished = false;
    /**
     * Shared result that the WebView callbacks, the JavaScript bridge and onTimeout read and
     * write; onInfoParsed replaces it with the parser's result.
     */
    public SvInfo svInfo = new SvInfo();
    public Disposable parseDisposable;
    public Disposable loadDisposable;
    /**
     * Read from arguments; when true, the WebView path waits for both a title and a video URL and
     * skips the redirect lookup and quality list.
     */
    public boolean directPlay;
    public Disposable timeoutDisposable;

    public DyFragment() {
    }

    /**
     * Stores the page URL under the same decoded key that onCreateView reads back; directPlay is
     * not stored, so getBoolean there yields false.
     */
    public static DyFragment newInstance(String videoPageUrl) {
        Bundle args = new Bundle();
        args.putString(
                StringDecoder.decode(new byte[]{}, new byte[]{}), videoPageUrl);
        DyFragment fragment = new DyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DyFragment newInstanceWithDirect(String videoPageUrl, boolean directPlay) {
        Bundle args = new Bundle();
        args.putString(
                StringDecoder.decode(new byte[]{}, new byte[]{}), videoPageUrl);
        args.putBoolean(
                StringDecoder.decode(new byte[]{}, new byte[]{}), directPlay);
        DyFragment fragment = new DyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The only place finished is checked; onInfoParsed, onTimeout, showSource and the non-direct
     * interception branch post without this guard.
     */
    public final void finishParsing() {
        if (!finished) {
            finished = true;
            EventBus.getDefault().post(svInfo);
            dismiss();
        }
    }

    /**
     * For each entry of the image array, takes the last element of its inner array; for example,
     * an inner array of three URLs contributes only the third. The music URL is the first element
     * of an array nested two objects deep. Neither list is set when the image array is absent.
     */
    public final void applyPicsAndMusic(SvInfo svInfo, JSONObject picObj) {
        JSONArray imageList = picObj.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
        ArrayList<String> picList = new ArrayList<>();
        if (imageList != null) {
            for (int i = 0; i < imageList.length(); i++) {
                JSONObject obj = imageList.optJSONObject(i);
                JSONArray pic = obj.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (pic != null && pic.length() > 0) {
                    picList.add(pic.optString(pic.length() - 1));
                }
            }
            svInfo.setPicList(picList);
            JSONObject musicObj = picObj.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            JSONObject play = musicObj == null ? null : musicObj.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            JSONArray musicList = play == null ? null : play.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (musicList != null && musicList.length() > 0) {
                svInfo.setMusicUrl(musicList.optString(0));
            }
        }
    }

    /**
     * Builds the AgentWeb into R.id.webLl with -1/-1 (fill parent) layout params and starts
     * loading videoPageUrl. It then attaches the bridge and the user agent to the WebView it
     * created. shouldOverrideUrlLoading calls it again to rebuild with the switched user agent.
     */
    public final void initData() {
        LinearLayout layout = rootView.findViewById(R.id.webLl);
        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent(layout, new LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setWebViewClient(new ParseWebViewClient())
                .setWebChromeClient(new com.just.agentweb.WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // Strips a decoded substring from the title. In direct-play mode this is
                        // one half of the finish condition; the other half is set in
                        // shouldInterceptRequest, so whichever of the two arrives second calls
                        // finishParsing.
                        if (!TextUtils.isEmpty(title)) {
                            svInfo.setTitle(title.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), ""));
                            if (directPlay && !TextUtils.isEmpty(svInfo.getVideoUrl())) {
                                finishParsing();
                            }
                        }
                    }
                })
                .createAgentWeb()
                .ready()
                .go(videoPageUrl);
        webView = agentWeb.getWebCreator().getWebView();
        // Page scripts reach InJavaScriptLocalObj.showSource through this decoded interface name.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.fragment_parse_shortv, container, false);
        if (getArguments() != null) {
            videoPageUrl = getArguments().getString(StringDecoder
                    .decode(new byte[]{}, new byte[]{}));
            directPlay = getArguments().getBoolean(StringDecoder
                    .decode(new byte[]{}, new byte[]{}));
            // The trimmed string from AliNative is prepended to the page URL before either parsing
            // path uses it.
            videoPageUrl = new AliNative().getStr().trim() + videoPageUrl;
            String webParseEnable = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            // A case-insensitive match against the decoded flag skips the WebView entirely and
            // uses the parser chain.
            if (StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(webParseEnable)) {
                // The maps run on an io thread and the result is delivered on the main thread. Any
                // exception thrown in a parser ends in a toast with its message, and nothing is
                // posted.
                Observable.just(videoPageUrl)
                        .map(s -> fetchInfoDirect(s))
                        .map(s -> fetchFallbackInfo(s))
                        .map(s -> fetchBackupInfo(s))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> setParseDisposable(disposable))
                        .subscribe(info -> onInfoParsed(info),
                                throwable -> ToastUtils.showShort(throwable.getMessage()));
            } else {
                initData();
                // Upper bound for the WebView path: after 20 seconds onTimeout posts whatever has
                // been collected. The Disposable is kept so onDestroy can cancel the timer once
                // the fragment is destroyed.
                Observable.timer(20L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> setTimeoutDisposable(disposable))
                        .subscribe(aLong -> onTimeout(aLong));
            }
        } else {
            // Without arguments there is no URL to parse, so the dialog closes while still
            // returning the inflated view.
            dismiss();
        }
        return rootView;
    }

    /**
     * Ignores its argument and reads the field, which holds the same value passed to
     * Observable.just.
     */
    private SvInfo fetchInfoDirect(String s) throws Exception {
        return new ShortVideoParser().parseLegacy(videoPageUrl);
    }

    /**
     * A status code of 0 means success, the same convention showSource uses, so a successful first
     * result passes through unchanged.
     */
    private SvInfo fetchFallbackInfo(SvInfo s) throws Exception {
        if (s == null || s.getStatusCode() != 0) {
            return new ShortVideoParser().parseDirect(videoPageUrl);
        }
        return s;
    }

    private SvInfo fetchBackupInfo(SvInfo s) throws Exception {
        if (s == null || s.getStatusCode() != 0) {
            return new ShortVideoParser().parseByRegex(videoPageUrl);
        }
        return s;
    }

    private void setParseDisposable(Disposable disposable) throws Exception {
        parseDisposable = disposable;
    }

    /**
     * Replaces the shared svInfo and posts it directly, without going through finishParsing.
     */
    private void onInfoParsed(SvInfo svInfo1) throws Exception {
        svInfo = svInfo1;
        dismiss();
        EventBus.getDefault().post(svInfo1);
    }

    private void setTimeoutDisposable(Disposable disposable) throws Exception {
        timeoutDisposable = disposable;
    }

    /**
     * Only a non-picture result with a video URL is posted as SvInfo. Every other case posts a
     * PathHolder carrying the page URL, including a picture result whose picList is already filled
     * and a result where nothing was found.
     */
    private void onTimeout(Long aLong) throws Exception {
        if (!svInfo.isPic() && !TextUtils.isEmpty(svInfo.getVideoUrl())) {
            dismiss();
            EventBus.getDefault().post(svInfo);
        } else {
            EventBus.getDefault().post(new PathHolder(videoPageUrl));
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full real screen width, half the height; for example, 1080x2400 gives a 1080x1200
        // window.
        Point size = ScreenUtil.getRealScreenSize(APP.context);
        getDialog().getWindow()
                .setLayout(size.x, size.y / 2);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending parse chain or timer and tears down the WebView, so callbacks stop
        // touching this fragment after it is gone.
        super.onDestroy();
        if (parseDisposable != null)
            parseDisposable.dispose();
        if (loadDisposable != null)
            loadDisposable.dispose();
        if (timeoutDisposable != null)
            timeoutDisposable.dispose();
        if (agentWeb != null)
            agentWeb.destroy();
    }

    public final class InJavaScriptLocalObj {

        /**
         * Called from page script on the WebView's JavaScript bridge thread, not the main thread;
         * the dismiss and EventBus post below happen on that thread.
         */
        @JavascriptInterface
        public void showSource(String html) {
            try {
                String pattern = StringDecoder.decode(new byte[]{}, new byte[]{});
                // Selects one value from the HTML with a decoded Xsoup path; this is expected to
                // be URL-encoded JSON page data.
                String decryptUrl = Xsoup.select(html, pattern).get();
                // Too short to be the embedded page data
                if (!TextUtils.isEmpty(decryptUrl) && decryptUrl.length() >= 100) {
                    // URL-decodes with a decoded charset name and parses the result as a JSON
                    // object whose top-level values are scanned below.
                    decryptUrl = URLDecoder.decode(decryptUrl, StringDecoder.decode(new byte[]{}, new byte[]{}));
                    JSONObject jsonObject = new JSONObject(decryptUrl);
                    Iterator<String> keys = jsonObject.keys();
                    // Every key except two decoded names is tried. When several keys hold the
                    // nested detail object, later keys overwrite svInfo fields set by earlier
                    // ones.
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!TextUtils.isEmpty(key)
                                && !StringDecoder.decode(new byte[]{}, new byte[]{}).equals(key)
                                && !StringDecoder.decode(new byte[]{}, new byte[]{}).equals(key)) {
                            JSONObject value = jsonObject.optJSONObject(key);
                            if (value != null) {
                                JSONObject data = value.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                if (data != null) {
                                    JSONObject detailObj = data.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    String title = detailObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    JSONObject videoObj = detailObj.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    JSONArray imageList = detailObj.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    // A non-empty image array marks a picture post, which takes
                                    // the picList route instead of the video URL route.
                                    if (imageList != null && imageList.length() > 0) {
                                        svInfo.setPic(true);
                                    } else {
                                        svInfo.setPic(false);
                                    }
                                    // Defaults to 720 when the width is absent, which keeps it
                                    // below the 1080 threshold checked later.
                                    int width = videoObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 720);
                                    String videoUrl = videoObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    // URLs that begin with a decoded marker get a decoded prefix;
                                    // the cover URL below gets the same treatment.
                                    if (videoUrl != null && videoUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                                        videoUrl = StringDecoder.decode(new byte[]{}, new byte[]{}) + videoUrl;
                                    String coverUrl = videoObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    if (coverUrl != null && coverUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                                        coverUrl = StringDecoder.decode(new byte[]{}, new byte[]{}) + coverUrl;
                                    // Status 0 is what the success check after the loop and
                                    // onTimeout's callers rely on.
                                    svInfo.setStatusCode(0);
                                    svInfo.setTitle(title);
                                    svInfo.setCover(coverUrl);
                                    if (svInfo.isPic()) {
                                        applyPicsAndMusic(svInfo, detailObj);
                                    } else {
                                        svInfo.setVideoUrl(videoUrl);
                                        // The two-entry list is built only at a width of 1080 or
                                        // more. Its second entry reads svInfo.getVideoUrl(), which
                                        // was just set to videoUrl, so both entries hold the same
                                        // URL; a width of 1920 builds the list and 720 does not.
                                        if (width >= 1080 && !directPlay) {
                                            ArrayList<SimpleEntity> videoInfoList = new ArrayList<>();
                                            videoInfoList.add(0, new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), videoUrl));
                                            videoInfoList.add(new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), svInfo.getVideoUrl() + ""));
                                            svInfo.setvList(videoInfoList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Posts only when a key produced status 0 and either a video URL or a non-null
                    // picList; otherwise it falls back to a second decoded pattern over the same
                    // HTML.
                    if (svInfo.getStatusCode() == 0 && (!TextUtils.isEmpty(svInfo.getVideoUrl())
                            || svInfo.getPicList() != null)) {
                        dismiss();
                        EventBus.getDefault().post(svInfo);
                    } else {
                        // Fallback: collects all matches of a second decoded Xsoup path, then uses
                        // the first match as the main video URL.
                        pattern = StringDecoder.decode(new byte[]{}, new byte[]{});
                        List<String> mainVideoList = Xsoup.select(html, pattern).list();
                        if (mainVideoList != null && mainVideoList.size() > 0) {
                            svInfo.setStatusCode(0);
                            String mainVideoUrl = mainVideoList.get(0);
                            if (mainVideoUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                mainVideoUrl = StringDecoder.decode(new byte[]{}, new byte[]{}) + mainVideoUrl;
                            }
                            svInfo.setVideoUrl(mainVideoUrl);
                            // With more than one match, the last match is split on two decoded
                            // separators (taking part 1, then part 0) to get an id. The id fills a
                            // decoded format string, and that URL's redirect target becomes a
                            // separate entry. A line lacking the first separator throws, which the
                            // catch swallows, so nothing is posted.
                            if (mainVideoList.size() > 1) {
                                String line = mainVideoList.get(mainVideoList.size() - 1);
                                String vid = line.split(StringDecoder.decode(new byte[]{}, new byte[]{}))[1].split(StringDecoder.decode(new byte[]{}, new byte[]{}))[0];

                                String urlBack = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), vid);
                                String finalVideoUrl = HttpUtil.redirectLocation(urlBack, null);
                                // The list is added only when the redirect target differs from the
                                // formatted URL, that is, when the lookup actually moved.
                                if (!TextUtils.equals(urlBack, finalVideoUrl)) {
                                    ArrayList<SimpleEntity> videoInfoList = new ArrayList<>();
                                    videoInfoList.add(0, new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), finalVideoUrl));
                                    videoInfoList.add(new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), svInfo.getVideoUrl() + ""));
                                    svInfo.setvList(videoInfoList);
                                }
                            }
                            dismiss();
                            EventBus.getDefault().post(svInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Watches the page's network requests to catch the video or picture URL; it never blocks or
     * replaces a response.
     */
    public class ParseWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebResourceRequest.getUrl needs API 21. This callback runs on a WebView background
            // thread, so the blocking redirect lookup below does not run on the main thread.
            if (Build.VERSION.SDK_INT >= 21) {
                String sInfo = request.getUrl().toString();
                SignatureChecker.logError(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + sInfo);
                // A request containing the decoded marker is taken as the video stream: the marker
                // is replaced and the URL is stored. Each matching request repeats this and,
                // outside direct-play mode, posts again.
                if (sInfo.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    svInfo.setPic(false);
                    sInfo = sInfo.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    svInfo.setVideoUrl(sInfo);
                    // Direct play needs a title as well; if the title has not arrived yet,
                    // onReceivedTitle finishes later.
                    if (directPlay) {
                        if (!TextUtils.isEmpty(svInfo.getTitle())) {
                            finishParsing();
                        }
                    } else {
                        // A second substring replacement gives the URL whose redirect target is
                        // offered as an extra entry ahead of the stored video URL.
                        sInfo = sInfo.replace(StringDecoder.decode(new byte[]{}, new byte[]{}),
                                StringDecoder.decode(new byte[]{}, new byte[]{}));
                        String finalVideoUrl = HttpUtil.redirectLocation(sInfo, null);
                        if (!TextUtils.equals(sInfo, finalVideoUrl)) {
                            ArrayList<SimpleEntity> videoInfoList = new ArrayList<>();
                            videoInfoList.add(0, new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), finalVideoUrl));
                            videoInfoList.add(new SimpleEntity(StringDecoder.decode(new byte[]{}, new byte[]{}), svInfo.getVideoUrl() + ""));
                            svInfo.setvList(videoInfoList);
                        }
                        dismiss();
                        EventBus.getDefault().post(svInfo);
                    }
                } else if (sInfo.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        && sInfo.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        && !svInfo.isPic()) {
                    svInfo.setPic(true);
                    // The 500 ms delay gives the page time to load before the script runs;
                    // observeOn puts the call on the main thread, which evaluateJavascript
                    // requires.
                    Observable.timer(500L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(aLong -> evaluateJs(aLong),
                                    throwable -> throwable.printStackTrace());
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        private void evaluateJs(Long aLong) throws Exception {
            // Runs a decoded script and discards its return value.
            webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), value -> {
            });
        }

        /**
         * Returning true stops the WebView from loading the URL; any URL not starting with the
         * decoded prefix is dropped this way.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                return true;
            if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                // Reload once with the alternative user agent
                if (webView.getSettings().getUserAgentString().equals(ApiClient.baseUrl)) {
                    userAgent = ApiClient.userAgent;
                    initData();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

    }
}
