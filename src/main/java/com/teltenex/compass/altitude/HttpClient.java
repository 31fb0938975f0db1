package com.teltenex.compass.altitude;

import b.b0;
import b.q;
import b.t;
import b.v;
import b.w;
import b.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton that posts form fields and returns the body as a string.
 */
public class HttpClient {

    static {
        v.a("application/json; charset=utf-8");
    }

    private w client;

    private static HttpClient instance;

    private HttpClient() {
        w.b_2 builder = new w.b_2();
        // Ten second limits are set on the builder.
        builder.a(10L, TimeUnit.SECONDS);
        builder.b(10L, TimeUnit.SECONDS);
        builder.c(10L, TimeUnit.SECONDS);
        builder.a(new b.n() {
            private final HashMap<t, List<b.m>> cookies = new HashMap<>();

            @Override
            public void a(t url, List<b.m> cookie) {
                cookies.put(url, cookie);
            }

            @Override
            public List<b.m> a(t url) {
                return null;
            }
        });
        // The client is built with new w() rather than from the builder above.
        client = new w();
    }

    public static HttpClient getInstance() {
        // Double-checked creation; instance is not volatile.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public static String post(String url, Map<String, String> map) throws IOException {
        return getInstance().postForm(url, map);
    }

    private String postForm(String url, Map<String, String> map) throws IOException {
        return execute(buildRequest(url, toPairs(map)));
    }

    private NameValue[] toPairs(Map<String, String> map) {
        // A null map sends an empty form.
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

    private z buildRequest(String url, NameValue[] nameValues) {
        if (nameValues == null) {
            nameValues = new NameValue[0];
        }
        q.b_2 builder = new q.b_2();
        for (NameValue item : nameValues) {
            builder.a(item.key, item.value);
        }
        q formBody = builder.a();
        z.b_2 requestBuilder = new z.b_2();
        requestBuilder.b(url);
        requestBuilder.a(formBody);
        return requestBuilder.a();
    }

    /**
     * Returns an empty string on a failed status or an IOException, so callers cannot tell an
     * error from an empty body.
     */
    private String execute(z request) {
        String content = "";
        try {
            b0 response = client.a(request).a();
            if (response.o()) {
                content = response.a().string();
            }
        } catch (IOException e) {
        }

        return content;
    }

    public static class NameValue {
        String key;
        String value;

        public NameValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
