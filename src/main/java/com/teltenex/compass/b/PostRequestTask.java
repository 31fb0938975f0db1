/*
 * Runs one HTTP request through OkHttp inside an AsyncTask and hands the result to a callback on
 * the main thread. doInBackground returns the body only for a successful status with non-empty
 * content and null otherwise, and onPostExecute turns that into exactly one onSuccess or onFailure
 * call. execute must receive the URL and then the body or query text, both as Strings.
 */
package com.teltenex.compass.b;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.teltenex.compass.altitude.StringUtils;

import java.util.concurrent.TimeUnit;

/**
 * 通用请求任务：params[0] 为 URL，params[1] 为请求内容；
 * 成功且内容非空时回调 onSuccess，否则回调 onFailure。
 */
public class PostRequestTask extends AsyncTask<Object, Void, String> {

    public static final MediaType FORM_MEDIA_TYPE;

    static {
        FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    }

    private RequestCallback listener;
    /**
     * Timeouts are in seconds (10 connect, 10 write, 15 read) and are read each time
     * doInBackground builds its client.
     */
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

    /**
     * The context argument is not stored; only the callback and the form flag are kept.
     */
    public PostRequestTask(Context context, RequestCallback listener, boolean useForm) {
        this.listener = listener;
        this.useForm = useForm;
    }

    @Override
    protected final void onPostExecute(String result) {
        // With a null listener the result is dropped and nothing is called.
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
            // A new OkHttpClient is built for every task, so requests share no connection pool.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
            builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            Request request;
            if (useForm) {
                RequestBody formBody = RequestBody.create(FORM_MEDIA_TYPE, postBodyContent);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.post(formBody);
                request = requestBuilder.build();
            } else {
                Request.Builder requestBuilder = new Request.Builder();
                // Without a body the builder defaults to GET and the content is appended raw, so
                // url must end where the query goes, e.g. "...?" plus "a=1&b=2".
                requestBuilder.url(url + postBodyContent);
                request = requestBuilder.build();
            }
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String content = response.body().string();
                // A body that StringUtils.isEmpty rejects falls through to null and therefore to
                // onFailure.
                if (!StringUtils.isEmpty(content)) {
                    return content;
                }
            } else {
                System.out.println("@@@@ response.code() is  " + response.code());
                // Only this branch closes the response explicitly; body().string() above closes it
                // after reading.
                response.close();
            }
        } catch (Exception e) {
            // A missing or non-String parameter and any network error are caught here and also end
            // in onFailure.
            e.printStackTrace();
        }

        return null;
    }

}
