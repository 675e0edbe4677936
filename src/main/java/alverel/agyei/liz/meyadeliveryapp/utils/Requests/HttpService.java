/*
 * A lazily created singleton that sends HTTP requests through one shared OkHttpClient. Each public
 * method builds a Request.Builder, with a JSON body, a form body or query parameters. It then
 * hands the builder to send, which calls onBefore, enqueues the call and turns the body into an
 * MResponse for onResponse. getInstance and getClient are synchronized, so concurrent first calls
 * create only one instance and one client.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One OkHttp client for all requests. Each call runs the listener's onBefore on the calling
 * thread, then queues the request; the answer (any HTTP status) goes to onResponse and an I/O
 * failure to onError, both on OkHttp's thread.
 */
public class HttpService {

    /**
     * Content type for every body given as a JSON string; the map-based methods send form encoding
     * instead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Placeholder for the OneSignal REST API key; no real key is kept in the source.
     */
    private static final String ONESIGNAL_REST_API_KEY = "YOUR_ONESIGNAL_REST_API_KEY";

    private static HttpService instance;

    private OkHttpClient mClient;

    private HttpService() {
    }

    /**
     * Synchronized on the class, so two threads racing on the first call cannot each create an
     * instance.
     */
    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * Built on first use, so it takes the trust store and proxy settings in force then.
     */
    public synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = new OkHttpClient();
        }
        return mClient;
    }

    /**
     * Posts the JSON text.
     */
    public void post(Uri uri, String data, RequestListener listener) {
        send(getClient(), request(uri).post(RequestBody.create(JSON, data)), listener);
    }

    /**
     * Posts the JSON text with no connect, read or write timeout.
     */
    public void postNoTimeOut(Uri uri, String data, RequestListener listener) {
        // newBuilder keeps the shared client's connection pool and dispatcher. In OkHttp a timeout
        // of 0 ms means none, so a silent server keeps this call open indefinitely.
        OkHttpClient client = getClient().newBuilder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        send(client, request(uri).post(RequestBody.create(JSON, data)), listener);
    }

    /**
     * Posts the JSON text with OneSignal's REST API authorisation header.
     */
    public void postWithHeaders(Uri uri, String data, RequestListener listener) {
        // header() sets exactly one Authorization value, replacing any already on the builder.
        send(getClient(), request(uri).header("Authorization", "Basic " + ONESIGNAL_REST_API_KEY)
                .post(RequestBody.create(JSON, data)), listener);
    }

    /**
     * Posts the map form-encoded.
     */
    public void post(Uri uri, HashMap<String, String> params, RequestListener listener) {
        send(getClient(), request(uri).post(form(params)), listener);
    }

    /**
     * Posts the map form-encoded, in the map's iteration order.
     */
    public void post(Uri uri, Map<String, String> params, Context context, RequestListener listener) {
        send(getClient(), request(uri).post(form(params)), listener);
    }

    public void postKeyValue(Uri uri, HashMap<String, String> params, RequestListener listener) {
        send(getClient(), request(uri).post(form(params)), listener);
    }

    public void patch(Uri uri, HashMap<String, String> params, RequestListener listener) {
        send(getClient(), request(uri).patch(form(params)), listener);
    }

    public void get(Uri uri, RequestListener listener) {
        send(getClient(), request(uri), listener);
    }

    /**
     * GET with the map appended as query parameters.
     */
    public void get(Uri uri, HashMap<String, String> params, RequestListener listener) {
        // HttpUrl.get throws IllegalArgumentException unless the text is an http or https URL.
        // addQueryParameter percent-encodes, so {"q":"a b"} appends q=a%20b after any query the
        // Uri already had.
        HttpUrl.Builder url = HttpUrl.get(uri.toString()).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        send(getClient(), new Request.Builder().url(url.build()), listener);
    }

    private static Request.Builder request(Uri uri) {
        return new Request.Builder().url(uri.toString());
    }

    /**
     * A null value has no form encoding, so its field is left out.
     */
    private static FormBody form(Map<String, String> params) {
        // Fields are added in the map's iteration order, which a HashMap does not fix;
        // {"a":"1","b":null} becomes the body a=1.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.add(param.getKey(), param.getValue());
            }
        }
        return builder.build();
    }

    private static void send(OkHttpClient client, Request.Builder request, final RequestListener listener) {
        // Runs synchronously before enqueue, so onBefore's work is done on the caller's thread
        // before any callback can arrive.
        listener.onBefore();
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                MResponse mResponse;
                try {
                    // Reading the body can fail with an IOException. That failure goes to onError
                    // like a network failure, and onResponse is skipped.
                    mResponse = MResponse.transform(response);
                } catch (IOException e) {
                    listener.onError(e);
                    return;
                }
                listener.onResponse(mResponse);
            }
        });
    }
}
