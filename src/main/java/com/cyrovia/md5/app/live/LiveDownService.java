/*
 * A foreground service that downloads a stream to a local file with FFmpeg. onStartCommand reads
 * the URL and a file name from the intent extras, posts the notification from buildNotification
 * through startForeground, then calls startDownload. startDownload runs downloadFile on an IO
 * thread and hands its result to onDownloadComplete on the main thread. The URL, file name and
 * output file are fields shared by these steps, so each new start command overwrites them.
 * onDestroy cancels the running FFmpeg job and removes the foreground notification.
 */
package com.cyrovia.md5.app.live;

import app.core.StringDecoder;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.parse.DeepParseActivity;

import java.io.File;

public class LiveDownService extends Service {
    public static final String actionTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public final static String CHANNEL_ID = StringDecoder.decode(new byte[]{}, new byte[]{});
    public final static String CHANNEL_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * The fixed id passed to startForeground, so every start reuses the same notification slot.
     */
    public final int NOTIFY_ID = 317;
    public String downloadUrl;
    public String fileName;
    public int progress = 0;
    public Disposable disposable;
    public File outputFile;


    /**
     * Blocks in FFmpeg.execute until the command returns, then emits a fixed decoded marker and
     * completes. The return code of execute is not checked, so the marker is emitted whenever
     * execute returns without throwing.
     */
    private void downloadFile(ObservableEmitter<String> e) throws Exception {
        String dirPath = PathManager.ensureWorkDir();
        // The output is fileName plus a decoded suffix, placed in the directory returned by
        // PathManager.ensureWorkDir.
        outputFile = new File(dirPath, fileName + StringDecoder.decode(new byte[]{}, new byte[]{}));
        FFmpeg.execute(FfmpegCommands.buildEscapedCommand(downloadUrl, outputFile.getPath()));
        e.onNext(StringDecoder.decode(new byte[]{}, new byte[]{}));
        e.onComplete();
    }

    private void setDisposable(Disposable d) throws Exception {
        disposable = d;
    }

    /**
     * Acts only when the result equals the marker emitted by downloadFile. It then asks the media
     * scanner to index the new file so it shows up in media apps, and shows a toast.
     */
    private void onDownloadComplete(String result) throws Exception {
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(result)) {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputFile.getPath()}, null, null);
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }




    /**
     * Builds the notification. Tapping it opens DeepParseActivity in a new task, with a decoded
     * flag extra and the current downloadUrl. From Android 8.0 a notification must name a channel,
     * so that branch creates one first.
     */
    public final Notification buildNotification(String text) {
        Intent stopIntent = new Intent(this, DeepParseActivity.class);
        stopIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        stopIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), downloadUrl);
        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String channelName = CHANNEL_NAME;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // The channel's sound is cleared. From Android 8.0 the channel decides the sound, so
            // the DEFAULT_SOUND set on notification.defaults below has effect only in the older
            // branch.
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(PendingIntent.getActivity(this, 0
                            , stopIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(channelName)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.icon)
                    .setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle(channelName)
                            .bigText(text))
                    .setNumber(1)
                    .setAutoCancel(true)
                    .build();
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            // This branch passes flag 0, so an existing matching PendingIntent keeps its old
            // extras. FLAG_UPDATE_CURRENT in the other branch refreshes downloadUrl instead.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, stopIntent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                    .setContentTitle(channelName)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis());
            notification = builder.build();
        }
        notification.defaults = Notification.DEFAULT_SOUND;
        return notification;
    }

    /**
     * Each call starts a new subscription. The error consumer only prints, so an exception from
     * the path setup or FFmpeg ends the stream without any toast.
     */
    public final void startDownload() {
        Observable.<String>create(e -> downloadFile(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> setDisposable(disposable))
                .subscribe(result -> onDownloadComplete(result), throwable -> throwable.printStackTrace());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // FFmpeg.cancel stops the running FFmpeg execution, so a download in progress is aborted
        // when the service is destroyed.
        FFmpeg.cancel();
        stopForeground(true);
        stopSelf();
    }


    /**
     * Any exception, for example from a null intent or null extras, is printed, and no download
     * starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Bundle parseBundle = intent.getExtras();
            // A missing URL defaults to an empty string. A missing name defaults to the current
            // time in milliseconds, a string of digits such as 1234567890123, so unnamed files
            // still get distinct names.
            downloadUrl = parseBundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            fileName = parseBundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), System.currentTimeMillis() + "");
            String initContent = StringDecoder.decode(new byte[]{}, new byte[]{});
            Notification notificationCompat = this.buildNotification(initContent);
            this.startForeground(NOTIFY_ID, notificationCompat);
            startDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_REDELIVER_INTENT makes the system restart the service with the last intent if its
        // process is killed, which repeats the download.
        return Service.START_REDELIVER_INTENT;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
