/*
 * Crawls one site for video addresses. start fetches the given page off the main thread, loads the
 * entries already stored for that site into visitedUrls, and records same-site links into
 * pageStore before calling scheduleParses on the main thread. Each startParseRequest takes pending
 * pages from pageStore one at a time and parses them with jsoup, Xsoup and regular expressions.
 * Entries it finds go to onVideoFound, and newly found links go back into pageStore until none are
 * pending. Pages that static parsing cannot resolve are loaded in hidden WebViews, where every
 * resource request passes through onUrlIntercepted. visitedUrls is the shared duplicate check, and
 * every store is keyed by baseUrl.
 */
package app.video.parse;

import app.util.PackageUtil;
import app.core.StringDecoder;
import app.video.core.feature.event.CacheUpdateEvent;
import app.calc.ItemStore;
import app.calc.RecordStore2;
import app.util2.AppUtils;
import app.util2.SignatureChecker;
import app.util.HttpUtil;
import app.util.ToastUtils;
import app.parse.model.RankedEntry;
import app.parse.model.SearchEntry;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.parse.BgService;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import us.codecraft.xsoup.XElements;
import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析影视网站的源地址
 */
public class SiteVideoParser {
    public static final String TAG = StringDecoder.decode(new byte[]{},new byte[]{}) ;
    /**
     * Static and overwritten by every start call, so it is shared by all instances; it sets both
     * the WebView pool size and the number of requests scheduleParses starts.
     */
    public static int webViewCount = 1 ;
    public String baseUrl ;
    /**
     * Used as a duplicate set; contains scans the whole list. It is filled from start's IO thread
     * and read and written on the main thread.
     */
    public Queue<String> visitedUrls = new LinkedList<>() ;
    /**
     * Pending crawl pages keyed by baseUrl; takeValue, updateCount and queryCount drive the loop
     * in startParseRequest.
     */
    public RecordStore2 pageStore = new RecordStore2() ;
    /**
     * Created in start with the no-argument Handler constructor, so start must run on a thread
     * that has a Looper, and postLoad relies on start having run first.
     */
    public Handler handler ;
    public int timeoutMs = 2000 ;
    /**
     * Holds the start subscription and every parse request subscription, so dispose cancels them
     * together.
     */
    public CompositeDisposable disposables = new CompositeDisposable() ;
    /**
     * Sized from the static count when the object is built; start replaces it with an array of the
     * requested size.
     */
    public WebView[] webViews = new WebView[webViewCount];

    public void start(String url, int webViewCount, int timeoutMs){
        SiteVideoParser.webViewCount = webViewCount ;
        webViews = new WebView[webViewCount];
        this.timeoutMs = timeoutMs ;
        handler = new Handler() ;
        Observable.just(url)
                .map(new Function<String, List<RankedEntry>>() {
                    @Override
                    public List<RankedEntry> apply(String s_url) throws Exception {
                        // Fetches url; s_url carries the same value, and an empty response turns
                        // into an error that shows a toast and stops BgService.
                        String s = HttpUtil.fetch(url, true);
                        if (TextUtils.isEmpty(s)){
                            throw new Exception(StringDecoder.decode(new byte[]{},new byte[]{}));
                        }
                        // baseUrl must be set before collectLinks, which keeps only links that
                        // start with it.
                        baseUrl = AppUtils.truncateLongText(s_url) ;
                        ItemStore itemStore = new ItemStore() ;
                        // Loads stored entries for this site so that addresses found earlier are
                        // not reported again.
                        List<RankedEntry> rankedEntries = itemStore.queryPage(baseUrl, 1, 2 * 10000) ;
                        for (RankedEntry entry : rankedEntries){
                            if (!visitedUrls.contains(entry.getUrl()))
                                visitedUrls.add(entry.getUrl()) ;
                        }

                        Document document = Jsoup.parse(s, baseUrl);
                        collectLinks(document);
                        return rankedEntries ;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> disposables.add(disposable))
                .subscribe(rankedEntries ->{
                   // The returned list is not used here; a successful start only triggers the
                   // parse requests.
                   scheduleParses();
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShort(throwable.getMessage());
                        PackageUtil.stopService(APP.context, BgService.class);
                    }
                });
    }

    /**
     * Sets up a hidden WebView so that its resource loads can be watched. JavaScript and DOM
     * storage are on and file access is off. The client records the load state in the view tags,
     * which loadInHiddenWebView reads.
     */
    public final void configureWebView(WebView web) {
        web.clearFocus();
        WebSettings webSetting = web.getSettings();
        webSetting.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{},new byte[]{}));
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowContentAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSavePassword(true);
        webSetting.setSaveFormData(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setTextZoom(100);
        webSetting.setDomStorageEnabled(true);
        webSetting.setSupportMultipleWindows(true);

        // 安卓5.0需调用此方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.LOAD_NORMAL);
        }
        // 安卓4.2需调用此方法
        if (Build.VERSION.SDK_INT >= 17) {
            webSetting.setMediaPlaybackRequiresUserGesture(true);
        }
        // 安卓4.1需调用此方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }
        webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCachePath(APP.context.getCacheDir().getAbsolutePath());
        webSetting.setDatabaseEnabled(true);
        webSetting.setGeolocationDatabasePath(APP.context.getDir(StringDecoder.decode(new byte[]{},new byte[]{}), Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationEnabled(true);
        webSetting.setBlockNetworkImage(true) ;
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(APP.context);
        }
        cookieManager.setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = 21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Requests whose URL starts with either decoded prefix are consumed by returning
                // true, so the view does not navigate to them; all others get the default
                // handling.
                if (request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{},new byte[]{})) ||
                        request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{},new byte[]{}))) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The plain tag holds a Boolean "finished" flag; a started load marks the view
                // busy and clears the URL intercepted on the previous page.
                view.setTag(false);
                view.setTag(R.id.tag_url, "");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the view as reusable, then waits timeoutMs before starting another parse
                // request on the main thread and logging the address intercepted on this page.
                view.setTag(true);
                Observable.timer(timeoutMs, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            startParseRequest();
                            SignatureChecker.logError(StringDecoder.decode(new byte[]{},new byte[]{}), StringDecoder.decode(new byte[]{},new byte[]{})+ view.getTag(R.id.tag_url) + "\n" + url);
                        }) ;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Every resource the page requests is offered to onUrlIntercepted, together with
                // the page title at that moment.
                onUrlIntercepted(url, view.getTitle(), view);
            }
        });
    }

    public final void scheduleParses(){
        List<SearchEntry> pages = pageStore.queryList(baseUrl, 10, 0) ;
        // Starts as many requests as webViewCount allows but no more than the pending pages
        // returned; for example, a count of 3 with 2 pending pages starts two requests.
        for (int i = 0 ; i < webViewCount && i < pages.size() ; ++i){
            startParseRequest();
        }
    }

    public final void startParseRequest(){
        // Each request loops on an IO thread; emitted entries are handled on the main thread, so
        // several requests share pageStore at once.
        Observable.create(new ObservableOnSubscribe<RankedEntry>() {
            @Override
            public void subscribe(ObservableEmitter<RankedEntry> emitter) throws Exception {
                String nextUrl ;
                do {
                    nextUrl = pageStore.takeValue(baseUrl) ;
                    SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{},new byte[]{})+nextUrl);
                    // With no pending page left, the request ends with an error instead of
                    // completing; the error handler reacts only when the message contains a
                    // decoded word.
                    if (nextUrl == null){
                        emitter.onError(new Throwable(StringDecoder.decode(new byte[]{},new byte[]{})));
                        return ;
                    }
                    String s = HttpUtil.fetch(nextUrl, true);
                    // A page with an empty response is only logged and is not marked as visited;
                    // the loop continues while pageStore still reports pending pages.
                    if (TextUtils.isEmpty(s)){
                        SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{},new byte[]{})) ;
                    } else {
                        pageStore.updateCount(nextUrl, 1); // 更新访问计数，防止下次继续获取到
                        Document document = Jsoup.parse(s, baseUrl);
                        try {
                            // The first decoded selector marks a video page. Pages without a match
                            // reach the else branch, whose continue jumps to the while test, so
                            // their links are never collected.
                            ArrayList<Element> videos = document.select(StringDecoder.decode(new byte[]{},new byte[]{}));
                            if (videos != null && videos.size() != 0){
                                String title = videos.get(0).text();
                                ArrayList<Element> sources =
                                        document.select(StringDecoder.decode(new byte[]{},new byte[]{}));
                                if (sources != null && sources.size() > 0) {
                                    // The source element's decoded attribute gives the address
                                    // directly; if it is empty, the first regex group in the
                                    // element's HTML is unescaped and used instead. Both paths
                                    // continue without collecting links.
                                    String href = sources.get(0).attr(StringDecoder.decode(new byte[]{},new byte[]{}));
                                    if (TextUtils.isEmpty(href)) {
                                        String html = sources.get(0).html();
                                        Matcher matcher = Pattern.compile(StringDecoder.decode(new byte[]{},new byte[]{})
                                                , Pattern.CASE_INSENSITIVE).matcher(html);
                                        if (matcher.find()) {
                                            href = matcher.group(1);
                                            href = AppUtils.unescapeUnicode(href);
                                            emitter.onNext(new RankedEntry(href, title, nextUrl));
                                            continue;
                                        }
                                    } else {
                                        emitter.onNext(new RankedEntry(href, title, nextUrl));
                                        continue;
                                    }
                                }
                                // This fallback runs only when no source address was emitted;
                                // because && binds tighter than ||, the last two title checks must
                                // both hold together.
                                if (title.contains(StringDecoder.decode(new byte[]{},new byte[]{})) ||
                                        title.contains(StringDecoder.decode(new byte[]{},new byte[]{}))
                                        || nextUrl.matches(StringDecoder.decode(new byte[]{},new byte[]{})) ||
                                        title.contains(StringDecoder.decode(new byte[]{},new byte[]{})) && title.contains(StringDecoder.decode(new byte[]{},new byte[]{}))
                                ){
                                SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{},new byte[]{}) + nextUrl);
                                // The XPath result from the raw HTML is tried first; otherwise
                                // every regex match over the whole page is emitted as its own
                                // entry.
                                XElements matcher = Xsoup.select(s,
                                        StringDecoder.decode(new byte[]{},new byte[]{}));
                                String video = matcher.get();
                                if (!TextUtils.isEmpty(video)){
                                    emitter.onNext(new RankedEntry(video, title, nextUrl)) ;
                                } else {
                                    Matcher regexMatcher = Pattern.compile(StringDecoder.decode(new byte[]{},new byte[]{})
                                            , Pattern.CASE_INSENSITIVE).matcher(s);
                                    while(regexMatcher.find()){
                                        video = regexMatcher.group(1);
                                        video = AppUtils.unescapeUnicode(video);
                                        emitter.onNext(new RankedEntry(video, title, nextUrl));
                                    }
                                    // video still holds the last regex match, or the empty Xsoup
                                    // result when there was none. With no address and a matching
                                    // title, the page goes to a hidden WebView and break ends this
                                    // request, because the WebView's finish timer starts a new
                                    // one.
                                    if (TextUtils.isEmpty(video) && (title.contains(StringDecoder.decode(new byte[]{},new byte[]{})) ||
                                            title.contains(StringDecoder.decode(new byte[]{},new byte[]{})))){
                                        postLoad(nextUrl);
                                        break;
                                    }
                                }
                            }
                            } else {
                                continue;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // New same-site links become pending pages, which keeps the while test
                        // true for this request.
                        collectLinks(document);
                    }
                } while (pageStore.queryCount(baseUrl) > 0);
                emitter.onComplete() ;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> disposables.add(disposable))
                .subscribe(rankedEntry -> {
                    onVideoFound(rankedEntry);
                }, throwable -> {
                    if(throwable.getMessage().contains(StringDecoder.decode(new byte[]{},new byte[]{})))
                    {
                        PackageUtil.stopService(APP.context, BgService.class);
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
                    }
                });
    }

    /**
     * Skips addresses already in visitedUrls; otherwise it stores the address with its title and
     * page URL and posts the new count of known addresses.
     */
    private void onVideoFound(RankedEntry entry){
        if (!visitedUrls.contains(entry.url)) {
            visitedUrls.add(entry.url);
            ItemStore itemStore = new ItemStore();
            itemStore.insertEntry(entry.url, entry.title, entry.pageUrl);
            EventBus.getDefault().post(new CacheUpdateEvent(visitedUrls.size()));
        }
    }

    public final void onUrlIntercepted(String url, String title, WebView web) {
        if (!TextUtils.isEmpty(url)){
            // Keeps URLs that do not match the decoded exclusion pattern and that pass
            // isValidCode.
            if (!url.matches(StringDecoder.decode(new byte[]{},new byte[]{})) && AppUtils.isValidCode(url)) {
                // When the decoded marker appears after the first character, the first regex match
                // in the text from the marker onward replaces the URL; without a match, the full
                // URL is kept.
                if (url.indexOf(StringDecoder.decode(new byte[]{},new byte[]{})) > 0) {
                    String tail = url.substring(url.indexOf(StringDecoder.decode(new byte[]{},
                            new byte[]{})));
                    Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{},new byte[]{}));
                    Matcher matcher = pattern.matcher(tail);
                    if (matcher.find()) {
                        url = matcher.group();
                    }
                }
                if (!visitedUrls.contains(url)) {
                    SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{},new byte[]{}) + url + StringDecoder.decode(new byte[]{},new byte[]{}) + visitedUrls.size());
                    visitedUrls.add(url);
                    EventBus.getDefault().post(new CacheUpdateEvent(visitedUrls.size()));
                    // Records the address on the view for the finish log, stops the current load
                    // and stores the entry with the page URL as its source.
                    web.setTag(R.id.tag_url, url);
                    web.stopLoading();
                    ItemStore itemStore = new ItemStore();
                    itemStore.insertEntry(url, title, web.getUrl()) ;
                }
            }
        }
    }

    /**
     * For each element matched by the decoded selector, it collects an attribute as the preview,
     * the element text as the label and an attribute of the first nested match as the poster. The
     * record is stored only when the href starts with baseUrl.
     */
    public final void collectLinks(Document document) {
        ArrayList<Element> video = document.select(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        if (video != null && video.size() > 0){
            for (Element element : video){
                String preview = null ;
                if (element.hasAttr(StringDecoder.decode(new byte[]{},
                        new byte[]{}))){
                    preview = element.attr(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                String label = null ;
                if (element.hasText()){
                    label = element.text();
                }
                ArrayList<Element> source = element.select(StringDecoder.decode(new byte[]{},new byte[]{})) ;
                String poster = null ;
                if (source != null && source.size() > 0){
                    poster = source.get(0).attr(StringDecoder.decode(new byte[]{},new byte[]{}));
                }
                String href = element.attr(StringDecoder.decode(new byte[]{},new byte[]{}));
                if (!TextUtils.isEmpty(href) && href.startsWith(baseUrl)){
                    pageStore.insertRecord(baseUrl, href, preview, label, poster);
                }
            }
        }
    }

    /**
     * Cancels every subscription that doOnSubscribe added, including requests that are still
     * looping.
     */
    public void dispose() {
        if (disposables != null)
            disposables.dispose();
    }

    /**
     * Called from the IO thread inside startParseRequest; the handler moves WebView creation and
     * loading onto the thread that ran start.
     */
    public final void postLoad(String nextUrl){
        handler.post(() -> {
            loadInHiddenWebView(nextUrl);
        });
    }

    private void loadInHiddenWebView(String url){
        // 有空位时新建webview并加载
        for (int i = 0 ; i < webViews.length ; i ++){
            if (webViews[i] == null){
                WebView web = new WebView(APP.context);
                webViews[i] = web;
                configureWebView(web);
                web.loadUrl(url);
                web.setTag(new Boolean(false));
                return ;
            }
        }
        // 所有位置都已有webview，复用已加载完成的那个
        for ( int i = 0 ; i < webViews.length ; i ++){
            WebView web = webViews[i] ;
            if (web != null && web.getTag() != null
                    && (Boolean) web.getTag()){
                web.loadUrl(url);
                web.setTag(new Boolean(false));
                return ; // 找到了，返回
            }
        }
    }


}
