/*
 * Builds one cache-less Volley queue whose network layer is OkHttp. Each request's URL first
 * passes through rewrite, so the stored base-URL settings can point API and ad calls at another
 * server. Status codes then become Volley's error types.
 */
package com.flipboard.data;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import flipboard.service.PreferencesStore;

/**
 * The developer library's one Volley queue. Its hosts (the API, the ad server) are those of the app's
 * base-URL settings when they are set ("pref_key_flap_base_url_override", "pref_key_flint_base_url_override").
 */
public class FDLVolley {
    private static RequestQueue requestQueue;

    /**
     * The lock and null check create and start the queue only once, however often this is called;
     * the context is not read.
     */
    public static synchronized void initialize(Context context) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new OkHttpNetwork());
            requestQueue.start();
        }
    }

    /** Null until {@link #initialize} ran. */
    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static String rewrite(String url) {
        String api = setting("pref_key_flap_base_url_override");
        String ad = setting("pref_key_flint_base_url_override");
        for (String host : new String[]{"https://api.flipboard.com", "https://api.flipboard.cn"}) {
            if (api != null && url.startsWith(host + "/")) return api + url.substring(host.length());
        }
        for (String host : new String[]{"https://ad.flipboard.com", "https://ad-beta.flipboard.com", "https://ad.flipboard.cn"}) {
            if (ad != null && url.startsWith(host + "/")) return ad + url.substring(host.length());
        }
        return url;
    }

    private static String setting(String key) {
        try {
            String value = PreferencesStore.getSettingsPreferences().getString(key, null);
            // Trailing slashes are stripped because the kept path already begins with "/", which
            // avoids "//" in the joined URL.
            return value == null ? null : value.replaceAll("/+$", "");
        } catch (RuntimeException e) {
            return null; // no app settings in this process
        }
    }

    /**
     * Sends the queue's requests with OkHttp (Volley's own HTTP stacks are built on the Apache HTTP classes, which
     * this platform no longer has).
     */
    private static final class OkHttpNetwork implements Network {
        private final OkHttpClient client = new OkHttpClient();

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(rewrite(request.getUrl()));
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Only POST carries a body. A null body is sent as an empty one so the call is still a
            // POST.
            if (request.getMethod() == Request.Method.POST) {
                byte[] body = request.getBody();
                builder.post(RequestBody.create(body != null ? body : new byte[0], MediaType.parse(request.getBodyContentType())));
            }
            // The elapsed time covers the whole exchange and becomes the response's network time.
            long start = System.currentTimeMillis();
            // Try-with-resources closes the OkHttp response once its body has been read fully into
            // the byte array.
            try (okhttp3.Response response = client.newCall(builder.build()).execute()) {
                List<Header> headers = new ArrayList<>();
                for (int i = 0; i < response.headers().size(); i++) {
                    headers.add(new Header(response.headers().name(i), response.headers().value(i)));
                }
                NetworkResponse answer = new NetworkResponse(response.code(), response.body().bytes(), false,
                        System.currentTimeMillis() - start, headers);
                // 401 and 403 become AuthFailureError, and any other status from 400 up becomes
                // ServerError. Both carry the full response, so error listeners can still read its
                // status and body.
                if (response.code() == 401 || response.code() == 403) throw new AuthFailureError(answer);
                if (response.code() >= 400) throw new ServerError(answer);
                return answer;
            } catch (IOException e) {
                // Any I/O failure, timeouts included, is reported as NoConnectionError.
                throw new NoConnectionError(e);
            }
        }
    }
}
