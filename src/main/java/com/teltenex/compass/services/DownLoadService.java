/*
 * Downloads one APK at a time on a background thread, shows its progress in a custom notification
 * and reports the result by broadcast. A start command copies the URL, list position and
 * notification id into fields. The thread then builds the notification, streams the response into
 * a file named after the id, and updates both the notification and a progress broadcast as it
 * goes. On success it broadcasts completion with stopService "false", which advances
 * DownLoadManagerService's queue and also makes this service's own receiver open the installer; on
 * failure it shows a retry button and broadcasts "over". The activeDownloads counter rises with
 * each notification shown and falls on an install click, a dismissal or a retry, and at
 * destruction it decides whether to cancel all notifications or restart.
 */
package com.teltenex.compass.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.teltenex.compass.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 下载服务
 */
public class DownLoadService extends Service {


    /**
     * Raised before each PendingIntent is created, so every retry, install and delete intent gets
     * its own request code. With the same action and code, FLAG_UPDATE_CURRENT would overwrite the
     * earlier intent's extras.
     */
    public int requestCode = 3537;
    private DownLoadReceiver receiver;
    private NotificationManager notificationManager;
    /**
     * Number of download notifications not yet resolved by an install click, a dismissal or a
     * retry click.
     */
    private int activeDownloads = 0;
    private File apkFile;
    /**
     * This field and the ones below it describe the single download in progress and are read by
     * the background thread. DownLoadManagerService sends the next start only after the completion
     * or failure broadcast.
     */
    private int notificationId;
    private String downloadUrl;
    private int position;
    /**
     * Formatted total length, kept so each progress update and the completion view reuse the same
     * text.
     */
    private String totalSizeText;
    /**
     * The views and notification are changed in place and posted again with notify, so every
     * setter call adds to the same RemoteViews.
     */
    private RemoteViews notificationViews;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceivers();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Unresolved notifications mean a download still needs handling, so the service starts
        // itself again instead of clearing them.
        if (activeDownloads <= 0) {
            notificationManager.cancelAll();
        } else {
            Intent restart = new Intent(this, DownLoadService.class);
            startService(restart);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent; no download is running then, so
        // leftover notifications are removed.
        if (intent != null) {
            try {
                downloadUrl = intent.getStringExtra("downloadUrl");
                if (downloadUrl != null) {
                    position = intent.getIntExtra("position", 10);
                    notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
                } else {
                    // Without a URL nothing is downloaded and the default result is returned.
                    return super.onStartCommand(intent, flags, startId);
                }
                startDownload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notificationManager.cancelAll();
        }
        return START_STICKY;
    }

    private float toMemory(int size) {
        // US symbols force a '.' decimal separator that Float.valueOf can parse. For example,
        // 5,767,168 bytes is 5.5 MiB, formatted "5.50" and returned as 5.5f.
        DecimalFormat fnum = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.valueOf(fnum.format(size / (1024d * 1024d)));
    }


    /**
     * 下载失败，通知显示重试按钮并广播失败状态
     */
    private void notifyDownloadFailed() {
        // The retry button broadcasts the same URL again with "new" set to "no".
        // DownLoadManagerService queues it again, while this service's receiver cancels this
        // notification and lowers activeDownloads.
        notificationViews.setViewVisibility(R.id.btn_action, View.VISIBLE);
        notificationViews.setTextViewText(R.id.btn_action, getString(R.string.general_text_retry));
        Intent intent = new Intent("DouDouDownloadUrl.com.doudou.compass");
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("new", "no");
        intent.putExtra("NOTIFICATION_ID", notificationId);
        requestCode++;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.btn_action, pendingIntent);
        notificationViews.setTextViewText(R.id.tv_title_task, getString(R.string.general_text_task_failed));
        // The assignment drops FLAG_NO_CLEAR so the failed notification can be dismissed.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
        // The "over" marker makes DownLoadManagerService drop this entry and start the next one.
        // This service's own receiver returns on it without doing anything.
        Intent over = new Intent("DouDouDownloadComplete.com.doudou.compass");
        over.putExtra("stopService", "over");
        sendBroadcast(over);
        // 广播下载失败的位置
        Intent failedIntent = new Intent("DOU_DOU_BIRD_DOWNLOADED_FAIL");
        failedIntent.putExtra("position", position);
        sendBroadcast(failedIntent);
    }

    /**
     * 开始下载任务
     */
    private void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path;
                    // Files go in an apk subdirectory of the app-specific external directory when
                    // storage is mounted, and of internal storage otherwise.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        path = getExternalFilesDir(null) + "/apk";
                    } else {
                        path = getFilesDir() + "/apk";
                    }
                    File downloadDirectory = new File(path);
                    if (!downloadDirectory.exists() || !downloadDirectory.isDirectory()) {
                        downloadDirectory.mkdirs();
                    }
                    // Example: notification id 3 gives the file 3app.apk, so each queued download
                    // writes to its own file.
                    apkFile = new File(downloadDirectory, notificationId
                            + "app.apk");
                    try {
                        if (!apkFile.exists())
                            apkFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The notification must exist before the transfer, because updateProgress and
                    // both result methods change notificationViews and notification.
                    showInitialNotification(DownLoadService.this);
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // Connecting may take up to 10 s and each read may block up to 70 s; a timeout
                    // throws and sends control to notifyDownloadFailed.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(70000);
                    conn.setDoInput(true);
                    notificationViews.setTextViewText(R.id.tv_downloadprohress, getString(R.string.general_text_downloading) + "...");
                    // getContentLength returns -1 when the server gives no length, and formatSize
                    // then yields "-1b".
                    int totalSize = conn.getContentLength();
                    totalSizeText = formatSize(totalSize);
                    // Any status other than 200 is handled as a failure.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        // The false argument opens the file for overwriting, so a retried download
                        // replaces what an earlier attempt left.
                        FileOutputStream fos = new FileOutputStream(apkFile, false);
                        byte[] buffer = new byte[90 * 1024];
                        int len;
                        int progress = 0;
                        int s = 0;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            progress += len;
                            // Throttles notification updates. s starts at 0, so the first read
                            // updates; s is then reset to 1 and incremented, and the next update
                            // comes when s reaches 50. Updates therefore fall on reads 1, 50, 99
                            // and so on, once every 49 reads.
                            if (s%50==0) {
                                updateProgress(totalSize, progress);
                                s=1;
                            }
                            s++;
                        }
                        conn.disconnect();
                        fos.flush();
                        is.close();
                        fos.close();
                        // Completion is shown before the broadcast so the install button is in
                        // place. The "false" broadcast then advances the manager's queue, and in
                        // DownLoadReceiver it starts the installer directly.
                        notifyDownloadComplete();
                        Intent intent = new Intent("DouDouDownloadComplete.com.doudou.compass");
                        intent.putExtra("downLoadPath", apkFile.toString());
                        intent.putExtra("stopService", "false");
                        intent.putExtra("position", position);
                        sendBroadcast(intent);
                    } else {
                        notifyDownloadFailed();
                    }
                } catch (Exception e) {
                    //下载异常
                    notifyDownloadFailed();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 下载完成，通知显示安装按钮
     */
    private void notifyDownloadComplete() {
        Intent intent = new Intent("DouDouDownloadComplete.com.doudou.compass");
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("stopService", "true");
        intent.putExtra("downLoadPath", apkFile.toString());
        // The install button broadcasts completion with "true" and this id. DownLoadReceiver then
        // cancels this notification, lowers activeDownloads and opens the installer.
        requestCode++;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.btn_action, pendingIntent);
        notificationViews.setTextViewText(R.id.btn_action, getString(R.string.general_text_install));
        notificationViews.setTextViewText(R.id.tv_downloadprohress, getString(R.string.general_text_complete));
        // The total is shown as both the downloaded and the total size because the whole file has
        // been written.
        notificationViews.setTextViewText(R.id.tv_downloadsize, totalSizeText + "/"
                + totalSizeText);
        notificationViews.setTextViewText(R.id.tv_downloadpercent, 100 + "%");
        notificationViews.setProgressBar(R.id.pb_general_prohress, 100, 100, false);
        notificationViews.setTextViewText(R.id.tv_title_task, getString(R.string.general_text_comlepte));
        // Swaps FLAG_NO_CLEAR for FLAG_AUTO_CANCEL so the finished notification can be cleared.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * 显示进度通知
     */
    public void showInitialNotification(Context context) {
        // A fresh RemoteViews for each download resets the texts, button and progress left by the
        // previous one.
        notificationViews = new RemoteViews(context.getPackageName(),
                R.layout.view_new);
        notificationViews.setProgressBar(R.id.pb_general_prohress, 100, 0, false);
        notificationViews.setTextViewText(
                R.id.tv_title_task, getString(R.string.general_text_preparing) + "...");
        notificationViews.setTextViewText(
                R.id.btn_action, getString(R.string.general_text_preparing));
        notificationViews.setImageViewResource(R.id.img_icon_download, R.mipmap.temp);
        // Dismissing the notification fires this broadcast through the delete intent, and
        // DownLoadReceiver lowers activeDownloads for it.
        Intent intent = new Intent("CancelDouDouDownloadFail.com.doudou.compass");
        requestCode = requestCode + 1;
        Notification.Builder nb = null;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel;
            channel = new NotificationChannel(DownLoadManagerService.channelId,DownLoadManagerService.channelName,NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.enableVibration(false);
            channel.setSound(null,null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            nb = new Notification.Builder(this,DownLoadManagerService.channelId)
                    .setChannelId(DownLoadManagerService.channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.temp)
                    .setCustomContentView(notificationViews)
                    .setTicker(getString(R.string.general_text_waitting) + "...")
                    .setDeleteIntent(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = nb.build();
        }else {
            builder = new NotificationCompat.Builder(context);
            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.temp);
            builder.setContent(notificationViews);
            builder.setTicker(getString(R.string.general_text_waitting) + "...");
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, requestCode
                    , intent
                    , PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
        }
        // The assignment leaves only FLAG_NO_CLEAR while the download runs; the result methods
        // later swap it for FLAG_AUTO_CANCEL.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationId, notification);
        // Counted once for each notification shown, and each resolution path in DownLoadReceiver
        // takes one back.
        activeDownloads++;
    }

    /**
     * 进度条
     */
    public void updateProgress(int totalSize, int downSize) {
        notificationViews.setTextViewText(R.id.tv_downloadsize,
                formatSize(downSize) + "/"
                        + totalSizeText);
        // Example: 460,800 of 921,600 bytes gives round(0.5 × 100) = 50. The float cast stops the
        // division from truncating to 0.
        int i = Math.round(((float) downSize) / totalSize * 100);
        notificationViews.setTextViewText(R.id.tv_downloadpercent, i + "%");
        notificationViews.setProgressBar(R.id.pb_general_prohress, 100, i,
                false);
        // Listeners get the list position and the percentage so they can show progress outside the
        // notification.
        Intent intent = new Intent("DOU_DOU_BIRD_DOWNLOADING_DYNAMIC");
        intent.putExtra("position", position);
        intent.putExtra("result", i);
        sendBroadcast(intent);
        // Posting with the same id again replaces the notification with the changed views.
        notificationManager.notify(notificationId, notification);
    }


    /**
     * kb
     */
    private int toKilobytes(int size) {
        // The integer division truncates before rounding, so 1,535 bytes gives 1, not 1.5 rounded
        // to 2.
        return Math.round(size / 1024);
    }

    /**
     * 格式化文件体积
     */
    private String formatSize(int bytes) {
        // The thresholds choose the unit: from 1,048,576 bytes megabytes with up to two decimals,
        // from 1,024 whole kilobytes, and bytes below that. For example, 2,048 gives "2k".
        if (bytes >= 1048576) {
            return toMemory(bytes) + "M";
        } else if (bytes >= 1024) {
            return toKilobytes(bytes) + "k";
        } else {
            return bytes + "b";
        }
    }

    /**
     * 广播接收
     */
    private void registerReceivers() {
        receiver = new DownLoadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DouDouDownloadComplete.com.doudou.compass");
        intentFilter.addAction("CancelDouDouDownloadFail.com.doudou.compass");
        intentFilter.addAction("DouDouDownloadUrl.com.doudou.compass");
        // The DOWNLOAD permission limits senders as in DownLoadManagerService, which listens to
        // two of the same actions.
        registerReceiver(receiver, intentFilter, getPackageName() + ".permission.DOWNLOAD", null);
    }

    /**
     * 接收下载相关的广播
     */
    public class DownLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // stopService is "true" from the install button, "false" from a finished download and
            // "over" from a failure; only "over" skips the installer.
            if (action.equals("DouDouDownloadComplete.com.doudou.compass")) {
                String stopService = intent.getStringExtra("stopService");
                if ("true".equals(stopService)) {
                    notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
                    activeDownloads--;
                } else if ("over".equals(stopService)) {
                    return;//产生此广播下载服务会发送广播，不能结束服务，需要发送start进行下次下载
                }
                // The path is the file that the download thread wrote for that notification id.
                File apkFile = new File(intent.getStringExtra("downLoadPath"));
                Intent i = new Intent();
                // Starting an activity from a receiver's context, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                // The file URI with the package-archive MIME type asks the system to open the APK
                // in the package installer.
                context.startActivity(i);
            } else if (action.equals("CancelDouDouDownloadFail.com.doudou.compass")) {
                // The notification was dismissed, so it no longer counts as unresolved.
                activeDownloads--;
            } else if (action.equals("DouDouDownloadUrl.com.doudou.compass")) {
                String anew = intent.getStringExtra("new");
                // The retry button's broadcast sets "new" to "no", which cancels the failed
                // notification before the manager runs the download again. A URL broadcast without
                // that extra changes nothing here.
                if ("no".equals(anew)) {
                    notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
                    activeDownloads--;
                }
            }
        }
    }
}
