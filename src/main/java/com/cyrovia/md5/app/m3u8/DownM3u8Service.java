/*
 * Foreground service that creates m3u8 downloads in Aria from incoming intents and reports their
 * progress in a single notification. onCreate goes foreground and registers with Aria, whose
 * callbacks arrive through DownM3u8Service$$DownloadListenerProxy. onStartCommand reads the URL
 * and file name extras, skips a URL Aria already knows, creates the task in the work directory and
 * posts DownStateEvent(1) so DownEndFragment reloads. Each running, complete or fail callback
 * builds a notification under the same notify_id, and the service stops itself once a completion
 * leaves no unfinished tasks.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.main.core.module.m3u8.event.DownStateEvent;
import app.m3u8.M3u8Helper;
import app.media.command.PathManager;
import app.util.ToastUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.HttpOption;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.cyrovia.md0.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

/**
 * 后台下载服务
 */
public class DownM3u8Service extends Service {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * One id serves the foreground notification and every later update, so each new notification
     * replaces the last instead of stacking.
     */
    public int notify_id = 1110;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only this first foreground notification adds the default sound; the updates from
        // buildNotification never set it.
        Notification notification = buildNotification(StringDecoder.decode(new byte[]{}, new byte[]{}));
        notification.defaults |= Notification.DEFAULT_SOUND;
        startForeground(notify_id, notification);
        // Registration comes after startForeground, so the service is already in the foreground
        // before any Aria callback can reach it.
        Aria.download(this).register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + intent + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId + StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (intent != null) {
            String url = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));//视频下载地址
            String fileName = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));//文件名
            //开始下载
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
                intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Log.e(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + url + StringDecoder.decode(new byte[]{}, new byte[]{}) + fileName);
                List<DownloadEntity> downloadEntities = Aria.download(this).getDownloadEntity(url);
                // Any existing Aria entity for the URL, complete or not, counts as a duplicate.
                // Example: submitting the same URL twice creates one task, and the second request
                // only shows a toast.
                if (downloadEntities != null && downloadEntities.size() > 0) {//重复的不下载
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return START_REDELIVER_INTENT;
                }
                String baseFilePath = PathManager.ensureWorkDir();
                // The target path is the ensured work directory plus the given file name and a
                // suffix.
                File file = new File(baseFilePath, fileName + StringDecoder.decode(new byte[]{}, new byte[]{}));
                HttpOption option = new HttpOption();
                option.addHeader(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                // ignoreFilePathOccupy lets the task be created even if another record already
                // uses this path, and the m3u8 VOD settings come from M3u8Helper for this URL.
                Aria.download(this)
                        .load(url)                                    //读取下载地址
                        .setFilePath(file.getPath())         //设置文件保存的完整路径
                        .ignoreFilePathOccupy()
                        .option(option)
                        .m3u8VodOption(new M3u8Helper().createOption(url))
                        .create();

                EventBus.getDefault().post(new DownStateEvent(1));
            }
        }
        // Asks the system to restart the service with the last intent if the process is killed;
        // the duplicate check then stops that intent from creating a second task.
        return START_REDELIVER_INTENT;
    }

    /**
     * Called on each running callback. The title joins the task name with the entity's percent,
     * and reusing notify_id overwrites the previous progress text.
     */
    public void showProgressNotification(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));
        String title = task.getTaskName() + StringDecoder.decode(new byte[]{}, new byte[]{}) + task.getEntity().getPercent() + StringDecoder.decode(new byte[]{}, new byte[]{});
        Notification notification = buildNotification(title);
        NotificationManager manager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        manager.notify(notify_id, notification);
    }

    /**
     * Example: with two tasks, the first completion leaves one unfinished and the service keeps
     * running; the second completion leaves none, so the service stops and shows a toast.
     */
    public void onTaskCompleted(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}));
        String title = task.getTaskName() + StringDecoder.decode(new byte[]{}, new byte[]{});
        Notification notification = buildNotification(title);
        NotificationManager manager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        manager.notify(notify_id, notification);

        List<DownloadEntity> entities = Aria.download(this).getAllNotCompleteTask();
        if (entities == null || entities.size() == 0) {
            stopSelf();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * A failure shows the exception message and updates the notification but never stops the
     * service. The try block keeps an error while building or posting the notification from
     * propagating back into the Aria callback.
     */
    public void onTaskFailed(DownloadTask task, Exception e) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + task + StringDecoder.decode(new byte[]{}, new byte[]{}) + e + StringDecoder.decode(new byte[]{}, new byte[]{}));

        if (e != null) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + e.getMessage());
        }

        if (task != null) {
            try {
                String title = task.getTaskName() + StringDecoder.decode(new byte[]{}, new byte[]{});
                Notification notification = buildNotification(title);
                NotificationManager manager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
                manager.notify(notify_id, notification);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tapping the notification opens M3U8Activity in a new task. From Android O onward the channel
     * is created, without sound, on every call before building; older versions use a builder
     * without a channel that adds a large icon and a timestamp.
     */
    public final Notification buildNotification(String contentText) {
        Intent intent = new Intent(this, M3U8Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String appName = getResources().getString(R.string.app_name);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                    .setContentTitle(appName)
                    .setContentText(contentText)
                    .setSmallIcon(R.mipmap.icon)
                    .setStyle(new Notification.BigTextStyle().setBigContentTitle(appName).bigText(contentText))
                    .setNumber(1)
                    .setAutoCancel(true)
                    .build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this.getApplicationContext());
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))//设置下拉列表中的图标(大图标)
                    .setContentTitle(appName)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(contentText)
                    .setWhen(System.currentTimeMillis());

            notification = notificationBuilder.build();
        }

        return notification;
    }
}
