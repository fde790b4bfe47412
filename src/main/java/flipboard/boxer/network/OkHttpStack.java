/*
 * Runs Volley requests through an OkHttp client. Each Volley request is rebuilt as an OkHttp
 * request with its headers and body, executed synchronously on the calling thread, and the status,
 * headers and body stream are wrapped in Volley's HttpResponse.
 */
package flipboard.boxer.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's network stack on the app's OkHttp client, so image loads share its connections and headers.
 */
public class OkHttpStack extends BaseHttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // builder.header replaces any earlier value with the same name, so an additional header
        // overrides the request's own header of that name.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // A request with a body goes out as POST with the request's content type. Without a body,
        // the builder keeps its default GET.
        if (body != null) {
            builder.post(RequestBody.create(body, MediaType.parse(request.getBodyContentType())));
        }
        // execute blocks the calling thread, and an IOException from the call propagates to
        // Volley.
        Response response = client.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        // Headers are copied by index, so repeated names, such as several Set-Cookie lines, are
        // all kept in their order.
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        // OkHttp reports -1 when the length is unknown, and that -1 passes through the int cast
        // unchanged.
        return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
