/*
 * Lazily creates one shared OkHttp client with 10-second connect, read and write timeouts. The
 * static post method sends a map as a form-encoded POST and returns the response body as a string.
 * Data flows from the map through toPairs to name/value pairs, through buildRequest to a request,
 * and through execute to a synchronous call on the caller's thread. Because the call blocks,
 * callers must stay off the Android main thread, where network calls throw. The cookie jar records
 * response cookies per URL but supplies none to outgoing requests.
 */
package com.teltenex.compass.altitude;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    private OkHttpClient client;

    private static volatile HttpClient instance;

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        builder.cookieJar(new CookieJar() {
            // Cookies are keyed by exact URL, so each response replaces the stored list for that
            // URL.
            private final HashMap<HttpUrl, List<Cookie>> cookies = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
                cookies.put(url, cookie);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return Collections.emptyList();
            }
        });
        client = builder.build();
    }

    public static HttpClient getInstance() {
        // Double-checked creation; instance is volatile, so no half-built client is seen.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * A null map sends an empty form body. The status-dependent return values are decided in
     * execute.
     */
    public static String post(String url, Map<String, String> map) throws IOException {
        return getInstance().postForm(url, map);
    }

    private String postForm(String url, Map<String, String> map) throws IOException {
        return execute(buildRequest(url, toPairs(map)));
    }

    private NameValue[] toPairs(Map<String, String> map) {
        if (map == null) {
            return new NameValue[0];
        }
        NameValue[] param = new NameValue[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            param[i] = new NameValue(key, value);
            i++;
        }
        return param;
    }

    /**
     * Pairs are added in the map's iteration order and URL-encoded by FormBody as an
     * application/x-www-form-urlencoded body.
     */
    private Request buildRequest(String url, NameValue[] nameValues) {
        if (nameValues == null) {
            nameValues = new NameValue[0];
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (NameValue item : nameValues) {
            builder.add(item.key, item.value);
        }
        FormBody formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBody);
        return requestBuilder.build();
    }

    /**
     * Returns an empty string on a failed status and null on an IOException.
     */
    private String execute(Request request) {
        // Starts as "" so that a non-successful status returns an empty string instead of a body.
        String content = "";
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // "Successful" means a 2xx status. string() reads the whole body and closes it,
                // while failed responses are closed explicitly so the connection is released.
                content = response.body().string();
            } else {
                response.close();
            }
        } catch (IOException e) {
            content = null;
        }

        return content;
    }

    /**
     * A plain key/value holder whose package-private fields buildRequest reads directly.
     */
    public static class NameValue {
        String key;
        String value;

        public NameValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
