package com.teltenex.compass.b;

import android.content.Context;
import android.os.AsyncTask;

import b.a0;
import b.b0;
import b.v;
import b.w;
import b.z;

import com.teltenex.compass.altitude.StringUtils;

import java.util.concurrent.TimeUnit;

/**
 * 通用请求任务：params[0] 为 URL，params[1] 为请求内容；
 * 成功且内容非空时回调 onSuccess，否则回调 onFailure。
 */
public class PostRequestTask extends AsyncTask<Object, Void, String> {

    public static final v FORM_MEDIA_TYPE;

    static {
        FORM_MEDIA_TYPE = v.a("application/x-www-form-urlencoded; charset=utf-8");
    }

    private RequestCallback listener;
    int connectTimeout = 10;
    int writeTimeout = 10;
    int readTimeout = 15;

    // true 时以 form-urlencoded 请求体提交；false 时把内容拼到 URL 后直接请求。
    boolean useForm = true;

    @SuppressWarnings("UnusedReturnValue")
    public interface RequestCallback {
        void onSuccess(String result);

        void onFailure();
    }

    public PostRequestTask(Context context, RequestCallback listener, boolean useForm) {
        this.listener = listener;
        this.useForm = useForm;
    }

    @Override
    protected final void onPostExecute(String result) {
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

    @Override
    protected final String doInBackground(Object... params) {
        try {
            String url = (String) params[0];
            String postBodyContent = (String) params[1];
            w.b builer = new w.b();
            builer.a(connectTimeout, TimeUnit.SECONDS);
            builer.c(writeTimeout, TimeUnit.SECONDS);
            builer.b(readTimeout, TimeUnit.SECONDS);
            w client = builer.a();
            z request;
            if (useForm) {
                a0 formBody = a0.create(FORM_MEDIA_TYPE, postBodyContent);
                z.b m = new z.b();
                m.b(url);
                m.a(formBody);
                request = m.a();
            } else {
                z.b m = new z.b();
                m.b(url + postBodyContent);
                request = m.a();
            }
            b0 response = client.a(request).a();

            if (response.o()) {
                String content = response.a().string();
                if (!StringUtils.isEmpty(content)) {
                    return content;
                }
            } else {
                System.out.println("@@@@ response.code() is  " + response.l());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
