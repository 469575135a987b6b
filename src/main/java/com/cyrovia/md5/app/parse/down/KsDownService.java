/*
 * Foreground service that downloads a batch of videos whose URLs another component places in the
 * static downloadUrls before starting it. onStartCommand copies those URLs into pendingUrls,
 * builds a thread pool, and startDownloads submits one downloadFile task per URL. Each task
 * resolves the media address, saves the file or files, records the result in savedFiles and posts
 * a DownloadProgressEvent. updateNum receives each event on the main thread, refreshes the
 * notification and, once current equals total, stops the service one second later. onDestroy
 * unregisters from EventBus and clears downloadUrls.
 */
package com.cyrovia.md5.app.parse.down;

import app.base.common.activity.ActivityStack;
import app.media.download.DownloadProgressEvent;
import app.shortvideo.parse.ShortVideoParser;
import app.util.ToastUtils;
import app.util2.FileUtils;
import app.util2.SignatureChecker;
import app.core.StringDecoder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.webkit.URLUtil;

import io.reactivex.Observable;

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

public class KsDownService extends Service {

    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Shared input list: read in onStartCommand and by every task as the batch size, then cleared
     * in onDestroy.
     */
    public static ArrayList<String> downloadUrls;
    public Timer downloadCall;
    /**
     * The same number 368 is passed to notify in updateNum, so progress updates replace the
     * foreground notification.
     */
    public final int notificationId = 368;
    public int finishedCount = 0;
    /**
     * Written by several pool threads under synchronized(list); its size is the count of finished
     * URLs.
     */
    public ArrayList<String> savedFiles = new ArrayList<>();
    /**
     * Filled in onStartCommand and emptied by startDownloads before the tasks run.
     */
    public Queue<String> pendingUrls = new LinkedList<>();
    public ThreadPoolExecutor executor;
    public String currentUrl;

    /**
     * Runs on a pool thread. It resolves the input URL, prefixed with a decoded string, into a
     * media URL. If that result contains a decoded separator, it is split into several URLs, and
     * each one is saved under a file name guessed from it. Otherwise a single file is saved under
     * the input URL plus a decoded suffix.
     */
    private void downloadFile(String url, ArrayList list) {
        ShortVideoParser parser = new ShortVideoParser();
        String videoUrl = parser.parseToUrl(StringDecoder.decode(new byte[]{}, new byte[]{}) + url);
        File file = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!file.exists()) {
            file.mkdirs();
        }
        if (videoUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            String[] videoUrls = videoUrl.split(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (videoUrls != null && videoUrls.length > 0) {
                for (String vurl : videoUrls) {
                    String fileName = URLUtil.guessFileName(vurl, null, null);
                    File realFile = new File(file, fileName);
                    // A file is fetched again unless it already exists and is larger than 9 * 1024
                    // = 9216 bytes. For example, a 4000-byte leftover is downloaded again and a
                    // 20000-byte file is kept. After the download it is added to the media store
                    // only if it exceeds 5000 bytes.
                    if (!realFile.exists() || realFile.length() <= 9 * 1024) {
                        FileUtils.downloadFile(vurl, realFile.getParent(), fileName);
                        if (realFile.length() > 5000) {
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[]{realFile.getAbsolutePath()}, null, null);
                        }
                    }
                }
            }
        } else {
            String fileName = url + StringDecoder.decode(new byte[]{}, new byte[]{});
            File realFile = new File(file, fileName);
            // The single-file case uses larger limits: it re-downloads unless the file exceeds
            // 512000 bytes and scans it only above 10240 bytes.
            if (!realFile.exists() || realFile.length() <= 500 * 1024) {
                FileUtils.downloadFile(videoUrl, realFile.getParent(), fileName);
                if (realFile.length() > 10 * 1024) {
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{realFile.getAbsolutePath()}, null, null);
                }
            }
        }
        // Up to several workers add at once. Each input URL adds exactly one entry, even when it
        // was split into many files.
        synchronized (list) {
            list.add(videoUrl);
        }
        // The event is posted from the worker thread; updateNum's ThreadMode.MAIN makes EventBus
        // deliver it on the main thread.
        EventBus.getDefault().post(new DownloadProgressEvent(downloadUrls.size(), list.size()));

        if (executor.getCompletedTaskCount() >= downloadUrls.size() && pendingUrls.size() == 0) {
            stopSelf();
        }
    }

    /**
     * Its signature matches an RxJava Consumer<Long> so updateNum can pass it as a method
     * reference; the tick value is ignored.
     */
    private void stopSelfLater(Long aLong) throws Exception {
        stopSelf();
    }

    public final void startDownloads(ArrayList<String> list) {
        while (!pendingUrls.isEmpty()) {
            String url = currentUrl = pendingUrls.poll();
            // url is a fresh local on each pass, so each lambda captures its own URL while all
            // tasks share the same result list.
            executor.submit(() -> downloadFile(url, list));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets updateNum receive progress events; onDestroy undoes it only if it is
        // still registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(KsDownService.LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        stopForeground(true);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (downloadCall != null) {
            downloadCall.cancel();
        }
        if (downloadUrls != null) {
            downloadUrls.clear();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SignatureChecker.logInfo(KsDownService.LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + intent + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId + StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // HomeActivity 不在栈中时不下载
            if (intent == null || ActivityStack.getInstance().findActivity(HomeActivity.class) == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            for (String downloadUrl : downloadUrls) {
                pendingUrls.add(downloadUrl);
            }
            // With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never grows beyond its
            // core size. In practice, at most two downloads run at once and maxPoolSize has no
            // effect.
            int corePoolSize = 2;
            int maxPoolSize = 3;
            long keepAliveTime = 0;
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());

            startDownloads(savedFiles);
            // The foreground notification starts with a decoded initial message, and updateNum
            // replaces it later.
            startForeground(notificationId, buildNotification(StringDecoder.decode(new byte[]{}, new byte[]{})));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the progress notification; tapping it opens HomeActivity in a new task with a decoded
     * extra. On API 26 and up it first registers channel CHANNEL_ID, and older versions use a
     * builder with no channel plus a large icon and timestamp.
     */
    public final Notification buildNotification(String message) {
        Intent fullIntent = new Intent(this, HomeActivity.class);

        fullIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        fullIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String text = CHANNEL_NAME;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 适配Notification
            String channel = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channel, text,
                    importance);

            // On API 26 and up the channel's sound setting overrides notification defaults, so the
            // DEFAULT_SOUND set below does not make these notifications audible there.
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, channel);
            notification = builder.setContentIntent(PendingIntent.getActivity(this, 0, fullIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT))
                    // 设置通知标题，显示在上面
                    .setContentTitle(text)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.icon)
                    .setStyle(new Notification.BigTextStyle().setBigContentTitle(text).bigText(message))
                    .setNumber(1)
                    // 点击统治后通知消失
                    .setAutoCancel(true)
                    .build();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, fullIntent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                    .setContentTitle(text)
                    // 设置状态栏上显示的小图标
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis());
            notification = builder.build();
        }

        int defaults = Notification.DEFAULT_SOUND;
        notification.defaults = defaults;
        return notification;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNum(DownloadProgressEvent event) {
        // The message is built from a decoded format string with two integer arguments, current
        // then total.
        int progressCnt = event.current;
        int totalCnt = event.total;
        String msg = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progressCnt, totalCnt);

        // For example, current 3 with total 3 counts as complete, while 2 with 3 keeps showing
        // progress.
        boolean allCompleted = event.current == event.total;
        if (allCompleted) {
            msg = StringDecoder.decode(new byte[]{}, new byte[]{});
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // 延迟关闭
            Observable.timer(1, TimeUnit.SECONDS)
                    .subscribe(this::stopSelfLater);
        }
        Notification notification = buildNotification(msg);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        mNotifyMgr.notify(368, notification);
    }
}
