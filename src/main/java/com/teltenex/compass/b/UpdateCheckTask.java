/*
 * Posts the app's version code to the update endpoint inside a LoadingTask and passes the raw
 * server response to a VersionCallback, or onFailure when nothing comes back. The constructor
 * configures an indeterminate, non-cancelable progress display that is shown only when showDialog
 * is true.
 */
package com.teltenex.compass.b;

import android.content.Context;

import com.teltenex.compass.altitude.DeviceUtils;
import com.teltenex.compass.altitude.HttpClient;
import com.teltenex.compass.altitude.LoadingTask;

import java.util.HashMap;
import java.util.Map;

public class UpdateCheckTask extends LoadingTask<Object, Void, String> {

    VersionCallback listener;
    private Context context;

    public UpdateCheckTask(Context context, boolean showDialog, VersionCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        setIndeterminate(true);
        setCancelable(false);
        setShowDialog(showDialog);
    }


    @Override
    protected final void showProgress() {
        super.showProgress();
    }

    @SuppressWarnings("WeakerAccess")
    public interface VersionCallback {
        void onSuccess(String version);

        void onFailure();
    }

    @Override
    protected final String doInBackground(Object... params) {
        try {
            // A fixed one-second pause precedes the request on every run, so each check takes at
            // least a second.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String str = null;

        try {
            // 参数：aidx + source + currentversion
            Map<String, String> parameterMaps = new HashMap<String, String>();

            String aidx = "14_";
            parameterMaps.put("aidx", aidx);
            // aidx and source are fixed values; only currentversion varies, taken from the
            // installed package's version code.
            parameterMaps.put("source", "baidu");
            parameterMaps.put("currentversion", DeviceUtils.getVersionCode(context) + "");

            // Any exception from HttpClient.post leaves str null, which onPostExecute reports as
            // onFailure.
            str = HttpClient.post(AppUrls.getDoWhatUrl(), parameterMaps);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    @Override
    protected final void onPostExecute(String result) {
        // Any non-null response, even an empty one, is passed to onSuccess unchanged.
        if (result != null) {
            if (listener != null) {
                listener.onSuccess(result);
            }
        } else {
            if (listener != null) {
                listener.onFailure();
            }
        }
        super.onPostExecute(result);
    }

}
