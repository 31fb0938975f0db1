/*
 * Queues download requests that arrive as broadcasts and hands them one at a time to
 * DownLoadService. A URL broadcast appends the URL and its list position to two parallel lists.
 * The head entry is sent to DownLoadService with a fresh notification id, while later requests
 * only get a waiting notification. A completion broadcast marked success ("false") or failure
 * ("over") drops the head and starts the next entry. Both broadcast branches therefore share the
 * two lists and the isDownLoading flag, which must change together.
 */
package com.teltenex.compass.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.teltenex.compass.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理服务
 */

public class DownLoadManagerService extends Service {

    private DownLoadManagerReceiver receiver;
    private Intent downloadIntent;
    /**
     * Pending URLs, head first. It stays null until the first start command, so it also marks
     * whether the receiver has been registered.
     */
    private List<String> downLoadUrls = null;
    /**
     * Positions paired index for index with downLoadUrls. Every add and remove touches both lists,
     * so index 0 always describes the same request.
     */
    private List<Integer> positions;
    /**
     * True while DownLoadService is working on the head entry. It is cleared only when a
     * completion broadcast empties the queue.
     */
    private boolean isDownLoading;
    public static String channelId = "com.teltenex.compass.server";
    public static String channelName ="超级指南针";
    /**
     * Counts the requests handed to DownLoadService and becomes their NOTIFICATION_ID, so the
     * first download started uses id 1.
     */
    private int notificationCount = 0;
    /**
     * Counts every URL received and is used as the id of the waiting notification for a queued
     * request.
     */
    private int sum = 0;
    private NotificationManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // One Intent is reused for every start, and its extras are overwritten before each
        // startService call.
        downloadIntent = new Intent(this, DownLoadService.class);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // A non-empty queue at destruction starts the service again instead of letting it end.
        if (downLoadUrls != null && downLoadUrls.size() > 0) {
            Intent restart = new Intent(this, DownLoadManagerService.class);
            startService(restart);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands can arrive again and again on a sticky service, so the null check runs
        // setup and receiver registration only once per instance.
        if (downLoadUrls == null) {
            downLoadUrls = new ArrayList<>();
            positions = new ArrayList<>();
            receiver = new DownLoadManagerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("DouDouDownloadUrl.com.doudou.compass");
            filter.addAction("DouDouDownloadComplete.com.doudou.compass");
            // Only senders that hold the package's DOWNLOAD permission can reach the receiver.
            registerReceiver(receiver, filter, getPackageName() + ".permission.DOWNLOAD", null);
        }
        return START_STICKY;
    }


    /**
     * Registered without a handler, so it runs on the main thread and its list and flag updates
     * happen one broadcast at a time.
     */
    public class DownLoadManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("DouDouDownloadUrl.com.doudou.compass")) {//接收广播下载apk
                String url = intent.getStringExtra("downloadUrl");
                downLoadUrls.add(url);
                // Requests without a position extra, such as the retry broadcast from a failed
                // download's notification, are queued with 10.
                int position = intent.getIntExtra("position", 10);
                positions.add(position);
                sum++;
                // Example: with the manager idle, the first URL starts at once with id 1. A second
                // URL that arrives mid-download only gets a waiting notification with id sum, here
                // 2.
                if (!isDownLoading) {
                    isDownLoading = true;
                    downloadIntent.putExtra("downloadUrl", downLoadUrls.get(0));
                    notificationCount++;
                    downloadIntent.putExtra("NOTIFICATION_ID", notificationCount);
                    downloadIntent.putExtra("position", positions.get(0));
                    startService(downloadIntent);
                } else {
                    showDownloadNotification(DownLoadManagerService.this,url,sum);
                }
            } else if (action.equals("DouDouDownloadComplete.com.doudou.compass")) {
                String stopService = intent.getStringExtra("stopService");
                // DownLoadService sends "false" after a successful download and "over" after a
                // failure. The "true" sent from the install button is ignored here, so each
                // download leaves the queue once.
                if ("false".equals(stopService) || "over".equals(stopService)) {
                    downLoadUrls.remove(0);
                    positions.remove(0);
                    // After the head is removed, the next entry starts with the next notification
                    // id, e.g. id 2 after id 1.
                    if (downLoadUrls != null && downLoadUrls.size() > 0) {
                        isDownLoading = true;
                        downloadIntent.putExtra("downloadUrl", downLoadUrls.get(0));
                        notificationCount++;
                        downloadIntent.putExtra("NOTIFICATION_ID", notificationCount);
                        downloadIntent.putExtra("position", positions.get(0));
                        startService(downloadIntent);
                    } else {
                        isDownLoading = false;
                    }
                }
            }
        }
    }

    /**
     * 显示下载的视图
     */
    public void showDownloadNotification(Context context, String downloadUrl, int id) {
        Notification notification;
        Notification.Builder nb = null;
        NotificationCompat.Builder builder;
        // Builds the waiting view: an empty progress bar out of 100, the waiting and preparing
        // texts, and an in-queue label.
        RemoteViews notificationViews = new RemoteViews(context.getPackageName(),
                R.layout.view_new);
        notificationViews.setProgressBar(R.id.pb_general_prohress, 100, 0, false);

        notificationViews.setTextViewText(
                R.id.tv_title_task, getString(R.string.general_text_wait_download) + "...");
        notificationViews.setTextViewText(
                R.id.btn_action, getString(R.string.general_text_preparing_to_download));
        notificationViews.setImageViewResource(R.id.img_icon_download, R.mipmap.temp);

        notificationViews.setTextViewText(R.id.tv_downloadprohress,getString(R.string.general_text_in_queue)+"...");
        // From Android O a notification must name a channel, so the channel is created before the
        // builder uses it. Creating it again with the same id on later calls keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel;
            channel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.enableVibration(false);
            channel.setSound(null,null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
            nb = new Notification.Builder(this,channelId)
                    .setChannelId(channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.temp)
                    .setCustomContentView(notificationViews)
                    .setTicker(getString(R.string.general_text_wait_download) + "...");
            notification = nb.build();
        }else {
            builder = new NotificationCompat.Builder(context);
            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.temp);
            builder.setContent(notificationViews);
            builder.setTicker(getString(R.string.general_text_wait_download) + "...");
            notification = builder.build();
        }
        // The assignment replaces every flag the builder set with FLAG_NO_CLEAR alone, so the
        // waiting notification cannot be swiped away.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // The id is the caller's counter value, and posting again with the same id replaces that
        // notification.
        manager.notify(id, notification);
    }
}
