/*
 * Watches the clipboard and a local broadcast for links, hands each link not seen before to a
 * five-thread pool as a DownloadTask2, and reports download results through a toast and a
 * notification. onCreate registers the broadcast receiver, the EventBus subscriber and the
 * clipboard listener. onStartCommand, only while HomeActivity is on the ActivityStack, puts the
 * service in the foreground and adds an overlay view. onDestroy undoes these registrations. Both
 * link sources share submittedUrls to drop repeats, and downRs sorts each finished link into
 * succeededUrls or failedUrls, deriving the in-progress count from the sizes of the three lists.
 */
package com.cyrovia.md5.app.parse.down;

import app.core.StringDecoder;
import app.media.download.DownloadEvent;
import app.media.download.DownloadTask2;
import app.util2.ClipboardUtils;
import app.util2.SignatureChecker;
import app.util.ToastUtils;
import app.base.common.activity.ActivityStack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.parse.shortvideo.ParseShortVideoActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 监听剪切板，如果是视频分享文字，就放入下载队列下载
 * 类似 {@link TikTokDownService}
 */
public class QuickDownService extends Service {

    /**
     * 剪切板监听器
     */
    public ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    /**
     * Set only by showFloatView and read by onDestroy to remove the overlay, so both stay null
     * when onStartCommand returns early.
     */
    public View floatView;
    public WindowManager windowManager;

    /**
     * The same id is passed to startForeground and to each notify in downRs, so result updates
     * replace the foreground notification instead of stacking new ones.
     */
    public final int notificationId = 379;
    public ExecutorService executor;

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Every link queued by this instance; it is never cleared, so a link copied again after it
     * finished is not downloaded a second time.
     */
    public List<String> submittedUrls;
    public List<String> succeededUrls;
    public List<String> failedUrls;

    public BroadcastReceiver urlReceiver;

    public QuickDownService() {
        // At most five DownloadTask2 run at once; further submissions wait in the pool's unbounded
        // queue.
        executor = Executors.newFixedThreadPool(5);
        submittedUrls = new ArrayList<>();
        succeededUrls = new ArrayList<>();
        failedUrls = new ArrayList<>();


        // Built in the constructor so it already exists when onCreate registers it.
        urlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing or empty extra is ignored, and a link already in submittedUrls is only
                // logged, together with the result of the contains check.
                String url = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (!TextUtils.isEmpty(url)) {
                    SignatureChecker.logError(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + url + StringDecoder.decode(new byte[]{}, new byte[]{}) + submittedUrls.contains(url));
                    if (!submittedUrls.contains(url)) {
                        submittedUrls.add(url);
                        executor.submit(new DownloadTask2(url));
                    }
                }
            }
        };
    }


    /**
     * 检查和处理剪切板
     */
    private void checkClipboard() {
        try {
            Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Each clipboard change re-reads the whole clip text, so copying the same link twice
            // is caught by the submittedUrls check, not here.
            String text = ClipboardUtils.getClipboardText();
            if (!TextUtils.isEmpty(text)) {
                Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Matcher m = p.matcher(text);
                // Only the first match found in the text is used; a clip holding two links queues
                // just the earlier one.
                if (m.find()) {
                    String url = m.group();
                    if (!submittedUrls.contains(url)) {
                        submittedUrls.add(url);
                        executor.submit(new DownloadTask2(url));
                        SignatureChecker.logDebug(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + url);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading or matching is printed and swallowed, so the listener
            // stays registered for later clips.
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    public static final String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

    public final Notification buildNotification(String content) {
        // Tapping the notification opens ParseShortVideoActivity; the notification is built both
        // at startup and on every result update.
        Intent intent = new Intent(this, ParseShortVideoActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // true为设置重新启动已经运行的task，而非重新创建task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = StringDecoder.decode(new byte[]{}, new byte[]{});
        Notification notification;
        // From Android O a notification must name an existing channel, so the channel is created
        // on every call; creating it again with the same id does not add a second channel.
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
            // Before Android O no channel is used; the builder uses the application context and
            // the PendingIntent is created with no flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            builder.setContentIntent(pendingIntent) // 设置PendingIntent
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon)) // 设置下拉列表中的图标(大图标)
                    .setContentTitle(title) // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.icon) // 设置状态栏内的小图标
                    .setContentText(content) // 设置上下文内容
                    .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

            notification = builder.build(); // 获取构建好的Notification
        }
        // From Android O, sound is decided by the channel, whose sound was cleared above, so this
        // default only takes effect on older versions.
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        return notification;
    }

    // 显示悬浮窗
    public final void showFloatView() {
        // Adds the float_quick_parse layout as a half-transparent overlay; adding a view of these
        // window types needs the overlay permission, and addView throws without it.
        windowManager = (WindowManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android O，layoutParams.type不能设定为TYPE_TOAST和TYPE_PHONE,这两种类新已被废弃,
            //若直接使用,导致抛异常BadTokenException
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mParams.alpha = 0.5f;
        mParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // With LEFT and CENTER_VERTICAL gravity these offsets place the view 20 px from the left
        // edge and 20 px below the vertical center.
        mParams.x = 20;
        mParams.y = 20;
        mParams.format = PixelFormat.RGBA_8888;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int flagNotFoucusable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//不能抢占聚焦点
        int flagNotTouchModal = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//不需阻塞事件

        // NOT_TOUCH_MODAL lets touches outside the view reach the apps below, and NOT_FOCUSABLE
        // keeps the overlay from taking key focus.
        mParams.flags = flagNotTouchModal;
        mParams.flags |= flagNotTouchModal;
        mParams.flags |= flagNotFoucusable;

        // 获取要显示的视图
        floatView = View.inflate(getApplicationContext(), R.layout.float_quick_parse, null);

        windowManager.addView(floatView, mParams);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // sent from this app reach it.
        IntentFilter filter = new IntentFilter(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(urlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(urlReceiver, filter);
        }

        EventBus.getDefault().register(this);

        ClipboardManager manager = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A fresh instance has no listener yet; the removal only matters if onCreate runs again on
        // the same instance, so no second listener is added.
        if (clipboardListener != null) {
            manager.removePrimaryClipChangedListener(clipboardListener);
        }
        // Every change of the primary clip triggers checkClipboard.
        clipboardListener = () -> checkClipboard();
        manager.addPrimaryClipChangedListener(clipboardListener);
    }

    /**
     * Runs on the main thread for each DownloadEvent; for example, with 5 links submitted, 2
     * succeeded and 1 failed, downloading is 5 - 2 - 1 = 2, and the text is formatted from (2, 2,
     * 1).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downRs(DownloadEvent downloadEvent) {
        if (downloadEvent.isSuccess()) { // 下载成功
            succeededUrls.add(downloadEvent.getUrl());
        } else {
            failedUrls.add(downloadEvent.getUrl());
        }
        final int downloading = submittedUrls.size() - succeededUrls.size() - failedUrls.size();
        String content = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), downloading, succeededUrls.size(), failedUrls.size());
        ToastUtils.showShort(
                content
        );
        // Posting under notificationId replaces the text of the foreground notification with the
        // latest counts.
        Notification notification = buildNotification(content);
        NotificationManager manager = ((NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{})));
        manager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Passing true also removes the foreground notification; ParseVideoActivity is then closed
        // through the ActivityStack.
        stopForeground(true);
        ActivityStack.getInstance().finishActivity(ParseVideoActivity.class);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (urlReceiver != null) {
            unregisterReceiver(urlReceiver);
        }
        if (clipboardListener != null) {
            getSystemService(ClipboardManager.class).removePrimaryClipChangedListener(clipboardListener);
        }


        // The overlay is removed only if showFloatView ran and set both fields.
        if (windowManager != null) {
            if (floatView != null) {
                windowManager.removeView(floatView);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Logs the intent, flags and start id of each start request.
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + intent + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId + StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // 主页不存在时，停止服务
            if (intent == null || ActivityStack.getInstance().findActivity(HomeActivity.class) == null) {
                // With a null intent or no HomeActivity on the stack the service stops itself, and
                // START_NOT_STICKY keeps the system from restarting it.
                stopSelf();
                return START_NOT_STICKY;
            }

            // 开启前台通知和悬浮窗
            String notificationText = StringDecoder.decode(new byte[]{}, new byte[]{});
            // The notification goes up before the overlay, so the service is in the foreground
            // even if addView later throws.
            startForeground(notificationId, buildNotification(notificationText));
            showFloatView();

        } catch (Exception e) {
            // A failure here, for example from addView, is only printed, and the method still
            // returns START_REDELIVER_INTENT.
            e.printStackTrace();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

}
