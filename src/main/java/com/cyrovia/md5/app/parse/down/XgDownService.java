/*
 * Works through a list of queued tasks in a foreground service, one at a time. Each task's third
 * field is appended to a fixed prefix and loaded in an off-screen WebView, and every request the
 * page makes reaches handleUrl through InterceptWebViewClient. When a request URL contains a
 * marker, a background download of that URL goes to a thread pool and the next task's page is
 * loaded on the main thread. Each download fetches JSON, Base64-decodes a nested field, writes it
 * through FileUtils and posts a DownloadProgressEvent, which updateNum turns into notification
 * text. The service stops itself when its queue runs out or the work counts as done.
 */
package com.cyrovia.md5.app.parse.down;

import app.base.common.activity.ActivityStack;
import app.util.ApiClient;
import app.core.StringDecoder;
import app.media.download.DownloadProgressEvent;
import app.parse.model.StringTriple;
import app.util2.FileUtils;
import app.util.HttpUtil;
import app.util2.SignatureChecker;
import app.util2.StringUtils;
import app.util.ToastUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.just.agentweb.WebViewClient;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import java.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class XgDownService extends Service {
    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * One ID is shared by startForeground and updateNum, so each progress update replaces the
     * foreground notification rather than adding another.
     */
    public final int NOTIFY_ID = 368;
    public int counter = 0;
    /**
     * The task whose page is in the WebView. handleUrl reads its first and third fields, so it
     * must be set before any request is intercepted.
     */
    public StringTriple currentTask;
    public WebView webView;
    public Timer timer;
    /**
     * Static and shared by every instance. It must be filled before onStartCommand iterates it,
     * and its size is the total used by progress events and the stop check.
     */
    public static ArrayList<StringTriple> pendingTasks;
    /**
     * URLs whose download has finished. Pool threads append to it under its own lock, and its size
     * is the progress count.
     */
    public ArrayList<String> finishedUrls = new ArrayList<>();
    /**
     * Tasks not yet loaded. onStartCommand fills it from pendingTasks, and startLoading and
     * startNextTask poll it.
     */
    public Queue<StringTriple> pendingQueue = new LinkedList<>();
    /**
     * Third values of tasks whose download has already started. Repeated matching requests from
     * one page therefore submit only one download.
     */
    public ArrayList<String> handledUrls = new ArrayList<>();
    /**
     * A pool with an unbounded LinkedBlockingQueue never creates threads beyond its 5 core
     * threads, so at most 5 downloads run at once.
     */
    public ThreadPoolExecutor executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered so that updateNum receives the progress events posted from download threads.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        stopForeground(true);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (timer != null) {
            timer.cancel();
        }
        // The list is static, so clearing it here leaves a later start with no tasks unless the
        // list is refilled first.
        if (pendingTasks != null) {
            pendingTasks.clear();
        }
        if (webView != null) {
            // Loading is stopped before the WebView is destroyed. The field is nulled so that
            // startLoading would build a fresh WebView.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SignatureChecker.logInfo(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + intent + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId + StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // With a null intent, or with no HomeActivity in the activity stack, the service stops
            // itself without ever going to the foreground.
            if (intent == null || ActivityStack.getInstance().findActivity(HomeActivity.class) == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Each start command copies the whole static list into the queue again.
            for (StringTriple task : pendingTasks) {
                pendingQueue.add(task);
            }
            // A new executor is built on every start command, and downloadFile and handleUrl use
            // whichever one was built last.
            executor = new ThreadPoolExecutor(5, 6, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
            startLoading(finishedUrls);
            startForeground(NOTIFY_ID, buildNotification(StringDecoder.decode(new byte[]{}, new byte[]{})));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Creates the WebView lazily on the first call. An empty queue stops the service here instead
     * of loading a page.
     */
    public final void startLoading(ArrayList<String> finishedUrls) {
        if (webView == null) {
            webView = new WebView(getApplicationContext());
            configureWebView();
        }

        if (pendingQueue.size() > 0) {
            currentTask = pendingQueue.poll();
            webView.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}) + currentTask.third);
        } else {
            stopSelf();
        }
    }

    /**
     * WebView calls this on its own background thread for every resource request of the current
     * page. Only the first request containing the marker for a given task's third value starts a
     * download and advances the queue. Later matches for that same value are ignored.
     */
    public final void handleUrl(String url) {
        if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            String currentUrl = currentTask.third;
            if (!handledUrls.contains(currentUrl)) {
                handledUrls.add(currentUrl);
                // The file name is the task's first field after StringUtils.removeMatches, plus a
                // fixed suffix.
                String fileName = StringUtils.removeMatches(currentTask.first) + StringDecoder.decode(new byte[]{}, new byte[]{});
                // The lambda captures url and fileName now, so the download keeps these values
                // even after startNextTask replaces currentTask.
                executor.submit(() -> downloadFile(url, fileName));
                startNextTask();
            }
        }
    }

    /**
     * Runs on a pool thread, so several of these calls can overlap.
     */
    private void downloadFile(String url, String fileName) {
        String content = decodeResponse(url);
        File targetDir = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File outputFile = new File(targetDir, fileName);
        // Writes the file when it is absent or at most 512000 bytes, and leaves a larger existing
        // file alone. For example, an existing 600000-byte file is skipped, while a 100000-byte
        // file is written again.
        if (!outputFile.exists() || outputFile.length() <= 512000) {
            FileUtils.downloadFile(content, outputFile.getParent(), fileName);
            // Only output larger than 10240 bytes is handed to the media scanner, so tiny results
            // are never indexed.
            if (outputFile.length() > 10240) {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputFile.getAbsolutePath()}, null, null);
            }
        }
        // Locked because several pool threads can append at the same moment.
        synchronized (finishedUrls) {
            finishedUrls.add(url);
        }
        // The event is built from the total task count and the finished count, and updateNum
        // receives it on the main thread.
        EventBus.getDefault().post(new DownloadProgressEvent(pendingTasks.size(), finishedUrls.size()));
        // Stops the service once the pool's completed-task count reaches the task total and no
        // page is left to load.
        if (executor.getCompletedTaskCount() >= pendingTasks.size() && pendingQueue.size() == 0) {
            stopSelf();
        }
    }

    /**
     * Called from handleUrl on the WebView's background thread. observeOn(mainThread) moves
     * loadPage to the main thread, where WebView calls must run. With an empty queue it does
     * nothing, and stopping is left to downloadFile and updateNum.
     */
    public final void startNextTask() {
        if (pendingQueue.size() > 0) {
            currentTask = pendingQueue.poll();
            Observable.just(currentTask.third)
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(item -> loadPage(item));
        }
    }

    /**
     * Uses the same fixed prefix as startLoading.
     */
    private void loadPage(String url) throws Exception {
        webView.loadUrl(StringDecoder.decode(new byte[]{}, new byte[]{}) + url);
    }

    /**
     * Rewrites the URL with two replacements, fetches it and parses the JSON. A status of 0 leads
     * two objects deep, and the result is the decoded text of a Base64 field. It returns the raw
     * Base64 string if the charset conversion fails. It returns an empty string for a non-zero
     * status or for any exception, including a null response or a missing object.
     */
    public final String decodeResponse(String url) {

        url = url.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");

        String response = HttpUtil.fetch(url, false);
        try {

            JSONObject jsonObj = new JSONObject(response);
            if (jsonObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) == 0) {
                JSONObject data = jsonObj.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                JSONObject source = data.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // Up to three keys are tried in turn, and the first object found is used.
                if (source == null) {
                    source = data.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                if (source == null) {
                    source = data.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
                String base64String = source.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // Malformed Base64 throws IllegalArgumentException, which the outer catch turns
                // into an empty result.
                byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);

                try {
                    return new String(decodedBytes, StringDecoder.decode(new byte[]{}, new byte[]{}));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return base64String;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNum(DownloadProgressEvent progress) {

        // The format string receives the current value first and the total second.
        String content = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progress.current, progress.total);
        // When the two counts match, the text is replaced and a toast is shown. The service then
        // stops one second later through Observable.timer. For example, an event of 3 and 5 shows
        // formatted counts, while 5 and 5 shows the finished text.
        if(progress.current == progress.total){
            content = StringDecoder.decode(new byte[]{}, new byte[]{});
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Observable.timer(1, TimeUnit.SECONDS).subscribe((delay) -> scheduleStop(delay));
        }
        Notification notification = buildNotification(content);

        ((NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}))).notify(NOTIFY_ID, notification);
    }

    private void scheduleStop(Long integer) throws Exception {
        stopSelf();
    }

    /**
     * Builds the notification that opens HomeActivity with an extra. On API 26 and above a channel
     * with no sound is created first, and re-creating an existing channel ID does not add a second
     * channel. Older versions use a large icon and a timestamp instead.
     */
    public final Notification buildNotification(String content) {
        String channelId = CHANNEL_ID;
        String channelName = CHANNEL_NAME;
        Notification notification = null;

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(channelName)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.icon)
                    .setStyle(new Notification.BigTextStyle().setBigContentTitle(channelName).bigText(content))
                    .setNumber(1)
                    .setAutoCancel(true)
                    .build();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                    .setContentTitle(channelName)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis());

            notification = builder.build();
        }
        notification.defaults = Notification.DEFAULT_SOUND;
        return notification;
    }

    /**
     * Lets the inner client call handleUrl on the enclosing service.
     */
    public static void forwardUrl(XgDownService service, String url) {
        service.handleUrl(url);
    }

    /**
     * Reads this.webView, so it must be called only after that field is assigned, as startLoading
     * does.
     */
    public final void configureWebView() {
        Context context = getApplicationContext();
        WebView webView = this.webView;
        webView.clearFocus();
        WebSettings settings = webView.getSettings();

        settings.setDefaultTextEncodingName(StringDecoder.decode(new byte[]{}, new byte[]{}));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setDatabaseEnabled(true);
        settings.setGeolocationDatabasePath(context.getDir(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getPath());
        settings.setGeolocationEnabled(true);
        // The page's network images are not fetched.
        settings.setBlockNetworkImage(true);

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // The user-agent string is replaced with the value of ApiClient.baseUrl.
        webView.getSettings().setUserAgentString(ApiClient.baseUrl);
        webView.setWebViewClient(new InterceptWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        enableCookies(webView);
    }

    /**
     * Every request the page makes passes through here.
     */
    public class InterceptWebViewClient extends WebViewClient {
        public InterceptWebViewClient() {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            // The WebResourceRequest overload exists only from API 21 on. Returning super lets
            // each request load normally after its URL is forwarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = webResourceRequest.getUrl().toString();
                forwardUrl(XgDownService.this, url);
            }
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels any navigation whose URL does not start with the prefix, so
            // the WebView stays on the loaded page.
            if (!request.getUrl().toString().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Turns on first-party cookies, and third-party cookies for the given view on API 21 and
     * above.
     */
    public final void enableCookies(WebView view) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }
    }
}
