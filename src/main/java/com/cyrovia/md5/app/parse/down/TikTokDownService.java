/*
 * Downloads a batch of links taken from the static pendingUrls list, which must be filled before
 * the service is started. onStartCommand copies the list into queue, builds a new thread pool and
 * calls submitQueuedUrls, which turns each queued link into a downloadVideo task. Each task that
 * completes without an exception adds its link to the synchronized resultUrls list and posts a
 * DownloadProgressEvent. updateNum receives that event on the main thread, refreshes the
 * notification, and once current equals total schedules stopSelf one second later. downloadVideo
 * also stops the service when the pool's completed count reaches the pending count, and onDestroy
 * clears pendingUrls.
 */
package com.cyrovia.md5.app.parse.down;

import app.core.StringDecoder;
import app.media.download.DownloadProgressEvent;
import app.util2.FileUtils;
import app.util.HttpUtil;
import app.util2.SignatureChecker;
import app.util.ToastUtils;
import app.base.common.activity.ActivityStack;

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

import io.reactivex.Observable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.HomeActivity;

import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 抖音视频下载服务
 */
public class TikTokDownService extends Service {

    /**
     * Filled and drained in onStartCommand, so it is empty again once submitQueuedUrls returns.
     */
    public Queue<String> queue = new LinkedList<>();
    public final int notificationId = 368;
    public ThreadPoolExecutor executor;
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    public int finishedCount = 0;
    /**
     * Shared by all worker tasks; they add to it only inside a block synchronized on the list
     * itself.
     */
    public ArrayList<String> resultUrls = new ArrayList<>();

    /**
     * Static, so the caller fills it before starting the service, onStartCommand reads it and
     * onDestroy clears it.
     */
    public static ArrayList<String> pendingUrls;

    public TikTokDownService() {
    }

    public static final String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});


    public final Notification buildNotification(String content) {
        // Same construction as the notification in QuickDownService, except that a tap opens
        // HomeActivity.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // true为设置重新启动已经运行的task，而非重新创建task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = StringDecoder.decode(new byte[]{}, new byte[]{});
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = builder.setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.icon)
                    .setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(content))
                    .setNumber(1)
                    .setAutoCancel(true)
                    .build();
        } else {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            builder.setContentIntent(pendingIntent) // 设置PendingIntent
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon)) // 设置下拉列表中的图标(大图标)
                    .setContentTitle(title) // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.icon) // 设置状态栏内的小图标
                    .setContentText(content) // 设置上下文内容
                    .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

            notification = builder.build(); // 获取构建好的Notification
        }
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 把队列中的链接逐个提交到线程池下载
    public final void submitQueuedUrls(ArrayList<String> resultUrls) {
        while (!queue.isEmpty()) {
            // currentUrl ends up holding the last link polled, while each lambda captures its own
            // local url, so every task downloads a different link.
            String url = currentUrl = queue.poll();
            executor.submit(() -> downloadVideo(url, resultUrls));
        }
    }


    /**
     * Runs on a pool thread. String.matches needs the whole link to match the pattern; a link that
     * does not match skips the download but is still counted as finished below.
     */
    private void downloadVideo(String urlPath, ArrayList<String> resultUrls) {
        try {
            String regex = StringDecoder.decode(new byte[]{}, new byte[]{});
            Pattern mPattern = Pattern.compile(regex);
            if (urlPath.matches(regex)) {
                Matcher matcher = mPattern.matcher(urlPath);
                String ID = "";
                if (matcher.find()) {
                    // Group 1 of the first match becomes the file id; if find fails, ID stays the
                    // empty string.
                    ID = matcher.group(1);
                }
                File dir = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fileName = ID + StringDecoder.decode(new byte[]{}, new byte[]{});
                File file = new File(dir, fileName);
                // 已存在且足够大的文件不再重复下载
                if (!file.exists() || file.length() <= 512000L) {
                    String apiUrl = StringDecoder.decode(new byte[]{}, new byte[]{}) + ID;
                    String json = HttpUtil.fetch(apiUrl, false);

                    JSONObject mJsonObject = new JSONObject(json);
                    JSONArray mJSONArray = mJsonObject.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Only the first element of the array is used; a missing or empty array means
                    // no download, but the link is still counted.
                    if (mJSONArray != null && mJSONArray.length() > 0) {
                        JSONObject rst = mJSONArray.getJSONObject(0);
                        rst.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        // Each step uses the opt methods, so a missing key along this path yields
                        // null and the next call throws; the catch below then leaves this link
                        // uncounted.
                        String videoUrl = rst.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{})).getString(0);

                        FileUtils.downloadFile(videoUrl, file.getParent(), fileName);
                        // 10 << 10 is 10240 bytes, so only files larger than 10 KiB are handed to
                        // the media scanner.
                        if (file.length() > 10 << 10) {
                            // 通知媒体库扫描新下载的文件
                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                        } // if
                    } // if
                }
            }
            // Locked because up to two pool threads can add at the same moment.
            synchronized (resultUrls) {
                resultUrls.add(urlPath);
            }
            // Posted once per counted link; EventBus hands it to updateNum on the main thread.
            EventBus.getDefault().post(new DownloadProgressEvent(pendingUrls.size(), resultUrls.size()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked after both success and failure, so a task whose link threw can still end the
        // service.
        if (executor.getCompletedTaskCount() >= pendingUrls.size() && queue.size() == 0) {// 到达长度，就结束
            stopSelf();
        }
    }

    /**
     * 停止服务
     *
     * @param aLong 定时器发出的值，未使用
     * @throws Exception
     */
    private void stopServiceDelayed(Long aLong) throws Exception {
        stopSelf();
    }

    public String currentUrl;

    /**
     * Cancelled in onDestroy whenever it has been set.
     */
    public Timer delayTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is what lets updateNum receive the progress events posted by the worker
        // tasks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        stopForeground(true);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (delayTask != null) {
            delayTask.cancel();
        }
        // Clearing the static list keeps the next start from downloading the same links again.
        if (pendingUrls != null) {
            pendingUrls.clear();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + intent + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId + StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // 主页不存在时，停止服务
            if (intent == null || ActivityStack.getInstance().findActivity(HomeActivity.class) == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // A null pendingUrls throws here; the exception is caught below, so no pool is made
            // and nothing is submitted.
            for (String url : pendingUrls) {
                queue.add(url);
            }
            // With an unbounded LinkedBlockingQueue the pool never grows past its 2 core threads,
            // so at most two downloads run at once.
            executor = new ThreadPoolExecutor(2,3,0, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>());
            submitQueuedUrls(resultUrls);
            // The foreground notification is posted after the tasks are submitted, so early
            // progress events may arrive before it.
            startForeground(notificationId, buildNotification(StringDecoder.decode(new byte[]{}, new byte[]{})));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_REDELIVER_INTENT;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNum(DownloadProgressEvent progressEvent) {
        // The text is formatted from the event's current and total counts.
        String desc = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progressEvent.current, progressEvent.total);
        if (progressEvent.current == progressEvent.total) {
            desc = StringDecoder.decode(new byte[]{}, new byte[]{});
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Observable.timer emits once after one second, and stopServiceDelayed then calls
            // stopSelf.
            Observable.timer(1L, TimeUnit.SECONDS).subscribe(aLong -> stopServiceDelayed(aLong));
        }
        Notification notification = buildNotification(desc);
        NotificationManager manager = ((NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{})));
        // Uses the same id as startForeground, so this replaces the foreground notification text.
        manager.notify(notificationId, notification);
    }
}
