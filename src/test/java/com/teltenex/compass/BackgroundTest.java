package com.teltenex.compass;

import static com.teltenex.compass.AppRun.kept;
import static com.teltenex.compass.AppRun.prefs;
import static com.teltenex.compass.AppRun.startMain;
import static com.teltenex.compass.AppRun.tick;
import static com.teltenex.compass.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.teltenex.compass.b.PostRequestTask;
import com.teltenex.compass.services.DownLoadManagerService;
import com.teltenex.compass.services.DownLoadService;
import com.teltenex.compass.view.MessageDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundTest extends AppTest {

    private static final String REPORTS = "http://www.compass-app.example:8080/ddn_app/doWhat";

    private final Application app = RuntimeEnvironment.getApplication();

    private void wifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private SharedPreferences release() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** Starts the app and waits for the update dialog that the release brings, or null. */
    private Dialog updateDialog() throws InterruptedException {
        startMain();
        for (int i = 0; i < 250; i++) {
            tick(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MessageDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void updateOnStartStoresFetchesAndShowsTheDialogThenReportsEachAnswer() throws Exception {
        wifi();
        int shownBefore = count(kept(REPORTS), "apkname=com.teltenex.compass") - count(kept(REPORTS), "&selection=");
        Dialog dialog = updateDialog();
        assertEquals("发现新版本 2.0.0\n修复已知问题\n提升定位速度",
                ((TextView) dialog.findViewById(R.id.tv_dialog_result_tips)).getText().toString());
        assertEquals(3, release().getInt("updatetimes", 0));
        assertEquals("http://www.compassapp.example:8080/files/compass-2.0.0.apk", release().getString("url", ""));
        assertEquals(new File("target/compass.ap_").length(), apk(200).length());
        assertEquals(1, release().getInt("appUpdateCount", 0));

        dialog.findViewById(R.id.btn_addplan_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.teltenex.compass",
                shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> kept(REPORTS).matches("(?s).*aidx=14_&source=BaiDu&currentversion=100&apkname=com.teltenex.compass&imei=[^&]*&mac=[^&]+&selection=1.*"));
        assertEquals(shownBefore + 1, count(kept(REPORTS), "apkname=com.teltenex.compass") - count(kept(REPORTS), "&selection="));

        // Guest mode withholds the device's identifiers.
        prefs().setVisitorMode(true);
        updateDialog().findViewById(R.id.iv_dialog_result_close).performClick();
        waitFor(() -> kept(REPORTS).contains("apkname=com.teltenex.compass&selection=0"));
        assertEquals(2, release().getInt("appUpdateCount", 0));
    }

    private File apk(int version) {
        File external = new File(app.getExternalFilesDir(null), "apk/" + version + ".apk");
        return external.exists() ? external : new File(app.getFilesDir(), "apk/" + version + ".apk");
    }

    @Test
    public void updateDialogKeepsToItsCount() throws Exception {
        wifi();
        updateDialog().findViewById(R.id.iv_dialog_result_close).performClick();
        release().edit().putInt("appUpdateCount", 3).commit();
        assertNull(updateDialog());
    }

    private void compassSensors() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static Dialog promptAfter20Seconds() {
        startMain();
        tick(20000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingPromptComesFromTheSecondStartAtMostOnceADay() {
        compassSensors();
        assertNull(promptAfter20Seconds());
        Dialog prompt = promptAfter20Seconds();
        assertTrue(prompt instanceof ConfirmDialog && prompt.isShowing());
        SharedPreferences counts = app.getSharedPreferences("comment_event", Context.MODE_PRIVATE);
        assertEquals(2, counts.getInt("openCount", 0));
        prompt.findViewById(R.id.cancel_button).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(counts.getBoolean("clickComment", true));
        assertTrue(promptAfter20Seconds() == prompt);

        counts.edit().putLong("time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        prompt = promptAfter20Seconds();
        assertEquals(3, counts.getInt("openCount", 0));
        prompt.findViewById(R.id.confirm_button).performClick();
        assertTrue(counts.getBoolean("clickComment", false));
        assertEquals("market://details?id=com.teltenex.compass", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static void sendDownload(Context context, String url) {
        context.sendBroadcast(new Intent("DouDouDownloadUrl.com.doudou.compass").putExtra("downloadUrl", url).putExtra("position", 1));
        tick(0);
    }

    /** The texts of a notification's progress view. */
    private String notificationText(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        if (notification == null) {
            return "";
        }
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.tv_title_task)).getText() + "|"
                + ((TextView) view.findViewById(R.id.tv_downloadprohress)).getText() + "|"
                + ((TextView) view.findViewById(R.id.btn_action)).getText();
    }

    @Test
    public void downloadsFollowOneAnotherAndEndInTheInstallOffer() throws Throwable {
        Robolectric.buildService(DownLoadManagerService.class).create().startCommand(0, 1);
        sendDownload(app, "http://www.compassapp.example:8080/files/compass-2.0.0.apk");
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), first.getComponent().getClassName());
        DownLoadService service = Robolectric.buildService(DownLoadService.class, first).create().get();
        // Both services take the download broadcasts of the app alone.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> "com.teltenex.compass.permission.DOWNLOAD".equals(receiver.broadcastPermission)).count());

        // The second is a file of 3 MB.
        HttpServer large = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        large.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
            }
        });
        large.start();
        String secondUrl = "http://127.0.0.1:" + large.getAddress().getPort() + "/second.apk";
        sendDownload(app, secondUrl);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("等待下载...|排队中...|准备下载", notificationText(2));

        service.onStartCommand(first, 0, 1);
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(new File("target/compass.ap_").length(), new File(install[0].getData().getPath()).length());
        assertEquals("下载完成|完成|安装", notificationText(1));

        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(secondUrl, second.getStringExtra("downloadUrl"));
        assertEquals(2, second.getIntExtra("NOTIFICATION_ID", 0));

        // Its size in megabytes is written the same where the decimal mark is a comma.
        try {
            AppRun.commaDecimals(() -> {
                service.onStartCommand(second, 0, 2);
                waitFor(() -> notificationText(2).startsWith("下载"));
            });
            assertEquals("下载完成|完成|安装", notificationText(2));
        } finally {
            large.stop(0);
        }
    }

    @Test
    public void failedDownloadsOfferRetryAndTheQueueGoesOn() throws InterruptedException {
        Robolectric.buildService(DownLoadManagerService.class).create().startCommand(0, 1);
        // A release file that is gone (404), then a host that doesn't answer.
        sendDownload(app, "http://www.compassapp.example:8080/gone/compass.apk");
        sendDownload(app, "http://www.compassapp.example:9/missing.apk");
        DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
        for (int id = 1; id <= 2; id++) {
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
            service.onStartCommand(next[0], 0, id);
            int shown = id;
            waitFor(() -> notificationText(shown).startsWith("下载失败"));
            assertTrue(notificationText(shown).endsWith("|重试"));
        }
    }

    @Test
    public void identifierLicenceIsRefusedAndTheCertificateFetchTried() throws Exception {
        File cert = new File(app.getFilesDir().getParent(), "com.teltenex.compass.cert.pem");
        try (ServerSocket certificateHost = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            certificateHost.setSoTimeout(15000);
            startMain();
            try (Socket fetch = certificateHost.accept()) {
                assertTrue(fetch.isConnected());
            }
        }
        assertEquals(0, cert.length());

        // Behind the gate: the test hands the app an identifier as the SDK would.
        IIdentifierListener listener = ReflectionHelpers.getStaticField(MdidSdkHelper.class, "listener");
        listener.onSupport(new IdSupplier() {
            public boolean isSupported() {
                return true;
            }

            public boolean isLimited() {
                return false;
            }

            public String getOAID() {
                return "oaid-7f3e";
            }

            public String getVAID() {
                return "";
            }

            public String getAAID() {
                return "";
            }
        });
        assertEquals("oaid-7f3e", prefs().getOaid());
        ShadowLog.clear();
        startMain();
        assertTrue(ShadowLog.getLogsForTag("StatService").stream().anyMatch(log -> "setOaid oaid-7f3e".equals(log.msg)));
    }

    @Test
    public void postRequestTaskPostsOrAppendsAndReportsFailure() throws InterruptedException {
        String[] answer = new String[1];
        PostRequestTask.RequestCallback callback = new PostRequestTask.RequestCallback() {
            public void onSuccess(String result) {
                answer[0] = result;
            }

            public void onFailure() {
                answer[0] = "failure";
            }
        };
        new PostRequestTask(app, callback, true).execute("http://www.compassapp.example:8080/app/doWhat", "currentversion=100");
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].startsWith("{\"is_update\":1,\"channelversion\":200,"));

        answer[0] = null;
        new PostRequestTask(app, callback, false).execute("http://www.vendor.example:8080/ddn_app/AppUpdate", "?currentversion=300");
        waitFor(() -> answer[0] != null);
        assertEquals("{\"isUpdate\":0}", answer[0]);

        answer[0] = null;
        new PostRequestTask(app, callback, true).execute("http://www.compassapp.example:9/app/doWhat", "currentversion=100");
        waitFor(() -> answer[0] != null);
        assertEquals("failure", answer[0]);
    }
}
