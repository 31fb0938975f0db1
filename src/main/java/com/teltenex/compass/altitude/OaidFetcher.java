/*
 * Gets the OAID advertising identifier through the Mdid SDK helper. init first certifies the SDK
 * with a PEM file from the app data directory, then starts it with this object as listener. The
 * SDK's start result code goes to onErrorCode right away, and identifiers arrive later in
 * onSupport, which forwards only the OAID. Call init before expecting onOaidReceived.
 */
package com.teltenex.compass.altitude;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class OaidFetcher implements IIdentifierListener {
    private final OaidCallback callback;
    private boolean initialized = false;
    public boolean enabled = true;

    public interface OaidCallback {
        void onOaidReceived(String oaid);

        void onErrorCode(int err);
    }

    public OaidFetcher(OaidCallback callback) {
        this.callback = callback;
    }

    /**
     * Certification is retried on each call until it succeeds, because initialized stays false
     * after a failure. InitSdk runs on every call. Errors such as linkage failures are caught as
     * Error, in which case the reported code stays 0.
     */
    public void init(Context context) {
        if (!initialized) {
            try {
                initialized = MdidSdkHelper.InitCert(context, readCertFile(context, "com.teltenex.compass.cert.pem"));
            } catch (Error e) {
                e.printStackTrace();
            }
            if (!initialized) {
                Log.w("DemoHelper", "getDeviceIds: cert init failed");
            }
        }
        // SDK初始化结果码通过回调返回
        int _ret = 0;
        try {
            _ret = MdidSdkHelper.InitSdk(context, enabled, this);
        } catch (Error e) {
            e.printStackTrace();
        }
        callback.onErrorCode(_ret);
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        // A null supplier or callback only logs a warning, and onOaidReceived is not called.
        if (idSupplier == null) {
            Log.w("DemoHelper", "onSupport: supplier is null");
            return;
        }
        if (callback == null) {
            Log.w("DemoHelper", "onSupport: callbackListener is null");
            return;
        }
        boolean _isSupport = idSupplier.isSupported();
        boolean _issLimited = idSupplier.isLimited();
        String oaid = idSupplier.getOAID();
        String vaid = idSupplier.getVAID();
        String aaid = idSupplier.getAAID();
        callback.onOaidReceived(oaid);
    }

    /**
     * 从应用数据目录读取证书
     */
    public static String readCertFile(Context context, String fileName) {
        File dir = context.getFilesDir();
        File pemFile = new File(dir.getParent() + "/com.teltenex.compass.cert.pem");
        if (!pemFile.exists()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String s;
        try {
            BufferedReader bis = new BufferedReader(new FileReader(pemFile));
            while ((s = bis.readLine()) != null) {
                builder.append(s);
                builder.append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
