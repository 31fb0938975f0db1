/*
 * Gathers telephony, display and app-version details, builds a form-encoded feedback string and
 * posts it to the feedback endpoint on a background thread. buildFeedbackContent produces a string
 * in the form that sendFeedback writes as its POST body. sendFeedback returns at once and reports
 * its outcome only as an empty message on the supplied Handler, so the caller must handle both
 * message codes.
 */
package com.teltenex.compass.altitude;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用户反馈用的设备/版本/网络信息采集与反馈提交。
 */
public class DeviceInfoUtils {

    public static String getNetworkType(Context context) {
        String networkType = "unknown";
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The result is the numeric network-type constant rendered as text, such as "0", not a
            // readable name; "unknown" appears only when no telephony service is available.
            networkType = String.valueOf(telephonyManager.getNetworkType());
        }
        return networkType;
    }

    public static String getSimOperator(Context context) {
        String simOperator = "unknown";
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // An empty or null operator code falls back to "unknown", so callers always receive
            // non-empty text.
            String operator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(operator)) {
                simOperator = operator;
            }
        }
        return simOperator;
    }

    public static String getResolution(Context context) {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // Formatted as width*height from the context's current display metrics, e.g. 1080 and 1920
        // give "1080*1920".
        return d.widthPixels + "*" + d.heightPixels;
    }

    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String buildFeedbackContent(String content, String contact,
                                              String androidVersion, String apkname,
                                              String phoneModel, String simOperator,
                                              String appVersionName, String resolution, String netType) {
        String encodedContent = "";
        String encodedContact = "";
        try {
            // Only content and contact are URL-encoded; the other seven values are appended
            // unchanged, so they must already be free of '&', '=' and spaces.
            if (!TextUtils.isEmpty(content)) {
                encodedContent = URLEncoder.encode(content, "UTF-8");
            } else {
                // Empty or null text is sent as the literal "unknown" rather than as an empty
                // field.
                encodedContent = "unknown";
            }
            if (!TextUtils.isEmpty(contact)) {
                encodedContact = URLEncoder.encode(contact, "UTF-8");
            } else {
                encodedContact = "unknown";
            }
        } catch (UnsupportedEncodingException ue) {
            // 编码失败时不编码直接拼接
            ue.printStackTrace();
            // UTF-8 is a charset every Java runtime must support, so this unencoded branch is not
            // expected to run.
            return "content=" + content +
                    "&contact=" + contact +
                    "&androidVersion=" + androidVersion +
                    "&apkname=" + apkname +
                    "&model=" + phoneModel +
                    "&operator=" + simOperator +
                    "&appversion=" + appVersionName +
                    "&resolution=" + resolution +
                    "&netType=" + netType;
        }
        // With content "a b" and an empty contact the string begins
        // "content=a+b&contact=unknown&androidVersion=", since URLEncoder turns a space into '+'.
        return "content=" + encodedContent +
                "&contact=" + encodedContact +
                "&androidVersion=" + androidVersion +
                "&apkname=" + apkname +
                "&model=" + phoneModel +
                "&operator=" + simOperator +
                "&appversion=" + appVersionName +
                "&resolution=" + resolution +
                "&netType=" + netType;
    }

    /**
     * 反馈 POST。在工作线程执行 HTTP，通过 handler 回报结果：
     * - 200 + body == "true" → 130
     * - 其他                 → 131
     */
    public static void sendFeedback(final Handler handler, final String content) {
        // A new thread is started on every call because HttpURLConnection blocks and Android
        // forbids network access on the main thread; results come back only through handler.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://www.compassapp.example:8080/app/saveFeedBackInfo");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // With 60-second connect and read timeouts, a failure message can take a
                    // minute or more to arrive.
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.connect();

                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // writeBytes writes one byte per char, so the body has to be ASCII; the
                    // URL-encoding in buildFeedbackContent provides this for content and contact.
                    out.writeBytes(content);
                    out.flush();
                    out.close();

                    // Any status other than 200 ends in the failure message without reading the
                    // body.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        StringBuilder send = new StringBuilder();
                        while ((len = inputStream.read(buffer)) != -1) {
                            // Chunks are decoded with the platform default charset; only an exact
                            // "true" counts as success, so "true\n" or "TRUE" yields the failure
                            // message.
                            send.append(new String(buffer, 0, len));
                        }
                        inputStream.close();
                        String return_code = send.toString();
                        if ("true".equals(return_code)) {
                            handler.sendEmptyMessage(130);
                        } else {
                            handler.sendEmptyMessage(131);
                        }
                    } else {
                        handler.sendEmptyMessage(131);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(131);
                }
            }
        });
        t.start();
    }
}
