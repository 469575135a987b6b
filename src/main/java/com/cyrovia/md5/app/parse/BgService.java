/*
 * Runs a video-parsing job as a foreground service and keeps its notification up to date.
 * onStartCommand reads the url, thread count and timeout from the intent extras. It then posts the
 * foreground notification, starts a SiteVideoParser and stores the url through SPUtil. While the
 * service lives it is registered on the default EventBus, so each CacheUpdateEvent rebuilds the
 * notification with the new count under the same id. onDestroy removes the notification, finishes
 * ParseVideoActivity, unregisters from the bus and disposes the parser if one was made.
 */
package com.cyrovia.md5.app.parse;

import app.base.common.activity.ActivityStack;
import app.core.StringDecoder;
import app.video.parse.SiteVideoParser;
import app.video.core.feature.event.CacheUpdateEvent;
import app.util2.SignatureChecker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.home.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BgService extends Service {
  public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
  //  通知ID
  public final int notificationId = 117;
  //  通知チャンネルID
  public static final String channelId = StringDecoder.decode(new byte[]{}, new byte[]{});
  //  通知チャンネル名
  public static final String channelName = StringDecoder.decode(new byte[]{}, new byte[]{});
  /**
   * Null until a start command gets past the early checks, which is why onDestroy tests it before
   * disposing.
   */
  public SiteVideoParser parseTask;
  //  url
  public String url;
  public int flag = 0;

//  通知を作成
  public final Notification buildNotification(String msg) {

    // A tap opens DeepParseActivity with the url from the latest start command; NEW_TASK is needed
    // because the start comes from a service, not an activity.
    Intent intent = new Intent(this, DeepParseActivity.class);

    intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Notification notification;
    String appName = StringDecoder.decode(new byte[]{}, new byte[]{});

    // From API 26 a channel is required; calling createNotificationChannel again with the same id
    // does not make a duplicate, and this channel has its sound cleared.
    if (Build.VERSION.SDK_INT >= 26) {

      NotificationManager mNotificationManager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
      mChannel.setSound(null, null);
      mNotificationManager.createNotificationChannel(mChannel);
      notification = new Notification.Builder(this, channelId)
          .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
          .setContentTitle(appName)
          .setContentText(msg)
          .setSmallIcon(R.mipmap.icon)
          .setStyle(new Notification.BigTextStyle().setBigContentTitle(appName).bigText(msg))
          .setNumber(1)
          .setAutoCancel(true)
          .build();

    } else {
      // Builds without a channel on older releases; the pending intent uses flags 0 here, unlike
      // FLAG_UPDATE_CURRENT above, so an existing matching one keeps its earlier extras.
      Notification.Builder builder = new Notification.Builder(getApplicationContext());
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
          .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
          .setContentTitle(appName)
          .setSmallIcon(R.mipmap.icon)
          .setContentText(msg)
          .setWhen(System.currentTimeMillis());
      notification = builder.build();
    }

    // Set after either branch builds; on API 26 and above sound comes from the channel, not from
    // this field.
    notification.defaults = Notification.DEFAULT_SOUND;
    return notification;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Lets updateNum receive CacheUpdateEvent for as long as the service exists; onDestroy undoes
    // it.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

//    通知を強制的に破壊
    SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
    // Passing true also removes the foreground notification.
    stopForeground(true);
    ActivityStack.getInstance().finishActivity(ParseVideoActivity.class);

    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    if (parseTask != null) {
      parseTask.dispose();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    SignatureChecker.logInfo(TAG,
        StringDecoder.decode(new byte[]{}, new byte[]{}) + intent
            + StringDecoder.decode(new byte[]{}, new byte[]{}) + flags
            + StringDecoder.decode(new byte[]{}, new byte[]{}) + startId
            + StringDecoder.decode(new byte[]{}, new byte[]{}));

    try {

      // A null intent, or no HomeActivity on the activity stack, stops the service at once and
      // asks the system not to restart it.
      if (intent == null || ActivityStack.getInstance().findActivity(HomeActivity.class) == null) {
        stopSelf();
        return START_NOT_STICKY;
      }
      Bundle extras = intent.getExtras();
      url = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
      // When the extras lack them, the thread count is 1 and the timeout is 2000; both go
      // unchanged to SiteVideoParser.start.
      int threadSize = extras.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
      int timeOut = extras.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 2000);

      // Entering the foreground comes before the parser starts, so the job runs while the service
      // is already in the foreground.
      startForeground(notificationId, buildNotification(StringDecoder.decode(new byte[]{}, new byte[]{})));

      parseTask = new SiteVideoParser();
      parseTask.start(url, threadSize, timeOut);
      SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
    } catch (Exception e) {
      // Any failure here, such as missing extras, is only printed, and the method still returns
      // START_REDELIVER_INTENT.
      e.printStackTrace();
    }

    // If the system kills the service, it restarts it with the last intent, so the same url and
    // settings are read again.
    return START_REDELIVER_INTENT;
  }

  /**
   * Runs on the main thread; the event's count is formatted into the text and posted under
   * notificationId, replacing the current notification.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void updateNum(CacheUpdateEvent event) {
    Notification notification = buildNotification(
        String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), event.count));
    NotificationManager manager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
    manager.notify(notificationId, notification);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not offered; the service is driven only through start commands.
    return null;
  }
}
