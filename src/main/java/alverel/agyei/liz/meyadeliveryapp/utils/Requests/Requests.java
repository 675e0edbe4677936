/*
 * Central gateway for the app's HTTP calls: initializeSdk stores the Context and builds the shared
 * instance for the production environment, and useSandbox or useProduction replace it later. Each
 * endpoint method checks that the Endpoint and HttpService exist, builds a Uri from a Route
 * template or a fixed URL plus ids or tokens, and hands the body to an HttpService variant, which
 * reports through the RequestListener. The generic post and get instead run the call themselves on
 * an OkHttp client built from newClient, a static builder that keeps any timeouts set earlier. All
 * state is static, so every instance sees the same environment, cache and builder.
 */
package alverel.agyei.liz.meyadeliveryapp.utils.Requests;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import alverel.agyei.liz.meyadeliveryapp.utils.Cache;

public final class Requests {

    /**
     * Holds the latest Requests built by useProduction or useSandbox; volatile so other threads
     * see the replacement. It stays null until one of them runs.
     */
    private static volatile Requests instance = null;
    private static String TAG = Requests.class.getCanonicalName();
    private static HttpService mHttpService;
    private static Context mContext;
    private static Cache cache;

    private static Endpoint mEndpoint;
    private static Environment mEnvironment;
    /**
     * Shared across all calls and instances. It is created lazily from HttpService's client by the
     * timeout setters or by the first post or get, and is never reset, so timeouts carry over
     * after switching environment.
     */
    private static OkHttpClient.Builder newClient;

    private static long mStoreId;
    private static String mClientId;

    /**
     * Set only by initializeSdk; calling useSandbox or useProduction alone leaves it false.
     */
    private static boolean initialized = false;

    /**
     * Unlike the other two constructors, this one leaves cache untouched, so methods that read
     * cache.getUser() depend on it having been set elsewhere.
     */
    private Requests(Context context, String clientId, long storeId, String clientSecret, String apiKey, Environment environment) {
        mContext = context;

        mEnvironment = environment;

        mEndpoint = new Endpoint(environment, mContext);

        mHttpService = HttpService.getInstance();
    }

    private Requests(Context context, String clientId, long storeId, Environment environment) {
        mContext = context;

        mEnvironment = environment;

        mEndpoint = new Endpoint(environment, mContext);

        mHttpService = HttpService.getInstance();

        cache = Cache.getInstance(mContext);
    }

    /**
     * Used by useProduction and useSandbox; each run overwrites the static Endpoint, HttpService
     * and cache.
     */
    private Requests(Context context, Environment environment) {
        mContext = context;

        mEnvironment = environment;

        mEndpoint = new Endpoint(environment, mContext);

        mHttpService = HttpService.getInstance();

        cache = Cache.getInstance(mContext);
    }

    /**
     * Must run before getInstance returns anything useful. It stores the Context that
     * useProduction passes into the new instance, then marks the SDK initialized. A null context
     * throws NullPointerException before any state changes.
     */
    public static void initializeSdk(Context context) throws Exception {
        if (context == null) {
            throw new NullPointerException("Context is NULL");
        }

        mContext = context;

        useProduction();

        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Replaces the shared instance, the static Endpoint and the environment. It reads mContext, so
     * it relies on initializeSdk having stored one.
     */
    public static void useProduction() {
        instance = new Requests(mContext, Environment.PRODUCTION);
    }

    public static void useSandbox() {
        instance = new Requests(mContext, Environment.SANDBOX);
    }

    /**
     * Returns null until useProduction or useSandbox has run; the instance is logged at debug
     * level on each call.
     */
    public static Requests getInstance() {
        Log.d(TAG, String.valueOf(instance));
        return instance;
    }

    /**
     * Sets the connect timeout in milliseconds on the builder shared by post and get, creating
     * that builder from HttpService's client first if needed. When no HttpService exists it
     * returns null instead of this, so callers chaining setters must allow for null.
     */
    public Requests setConnectTimeout(long params) {

        if (mHttpService == null) {
            return null;
        }

        if (newClient == null) {
            newClient = mHttpService.getClient().newBuilder();
        }

        newClient.connectTimeout(params, TimeUnit.MILLISECONDS);

        return this;
    }

    /**
     * Same as setConnectTimeout but for the read timeout. The two can be called in either order
     * because both write to newClient.
     */
    public Requests setReadTimeout(long params) {

        if (mHttpService == null) {
            return null;
        }

        if (newClient == null) {
            newClient = mHttpService.getClient().newBuilder();
        }

        newClient.readTimeout(params, TimeUnit.MILLISECONDS);

        return this;
    }

    /**
     * Sends params as a URL-encoded form by POST and blocks the calling thread in execute() until
     * the reply arrives. If the service, uri, params or listener is null, it returns without
     * calling the listener at all. Otherwise onBefore fires first, then onResponse on success or
     * onError when the call fails.
     */
    public void post(Uri uri, HashMap<String, String> params, HashMap<String, String> headers, RequestListener listener) {

        if (mHttpService == null) {
            return;
        }

        if (uri == null) {
            return;
        }

        if (params == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        listener.onBefore();

        // In OkHttp, zero means no timeout. These values apply only when no setter has run. For
        // example, after setReadTimeout(5000) alone, the builder keeps 5000 ms for reads and the
        // client's existing connect timeout, and this block is skipped.
        if (newClient == null) {

            newClient = mHttpService.getClient().newBuilder().
                    connectTimeout(0, TimeUnit.MILLISECONDS);

            newClient.readTimeout(0, TimeUnit.MILLISECONDS);
        }

        // A new OkHttpClient is built from the shared builder on every call, so timeout changes
        // take effect on the next request.
        OkHttpClient client = newClient.build();

        FormBody.Builder builder = new FormBody.Builder();

        // Fields follow HashMap iteration order. The form is built outside the try, so an
        // exception here reaches the caller instead of onError.
        for (String key : params.keySet()) {

            builder.add(key, params.get(key));
        }

        try {
            FormBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            Request request;

            // Both branches give the same request apart from the headers; addHeader appends a
            // value rather than replacing one.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }

                request = requestBuilder.post(body)
                        .url(uri.toString()).build();
            } else {
                request = new Request.Builder()
                        .url(uri.toString())
                        .post(body).build();
            }

            // Any failure goes to onError, including a network error or an exception thrown by
            // MResponse.transform or by the listener's onResponse.
            Response response = client.newCall(request).execute();

            listener.onResponse(MResponse.transform(response));

        } catch (Exception e) {

            listener.onError(e);

            e.printStackTrace();
        }
    }

    /**
     * GET counterpart of post, with the same guards, timeout defaults and blocking execute(), but
     * with no body and no params check.
     */
    public void get(Uri uri, HashMap<String, String> headers, RequestListener listener) {

        if (mHttpService == null) {
            return;
        }

        if (uri == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        listener.onBefore();

        if (newClient == null) {

            newClient = mHttpService.getClient().newBuilder().
                    connectTimeout(0, TimeUnit.MILLISECONDS);

            newClient.readTimeout(0, TimeUnit.MILLISECONDS);
        }

        OkHttpClient client = newClient.build();

        try {


            Request.Builder requestBuilder = new Request.Builder();
            Request request;

            if (headers != null) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }

                request = requestBuilder
                        .url(uri.toString()).build();
            } else {
                request = new Request.Builder()
                        .url(uri.toString()).build();
            }

            Response response = client.newCall(request).execute();


            if (response != null) {

                listener.onResponse(MResponse.transform(response));
            }
        } catch (Exception e) {

            listener.onError(e);

            e.printStackTrace();
        }
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    /**
     * Delegates to the Endpoint built for the current environment; it returns null only before any
     * instance has been constructed.
     */
    public String getRoute(Route route) {

        if (mEndpoint != null) {
            return mEndpoint.getRoute(route);
        } else {
            return null;
        }
    }

    public void register(String data, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.SIGN_UP));

            mHttpService.post(uri, data, listener);
        }
    }


    /**
     * driverId is spliced into a JSON string without escaping, so it must not contain quotes or
     * backslashes. The result is sent as the single map entry data.
     */
    public void logOut(String driverId, String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            // LOG_OUT has one %s, so the token becomes the access_token query value.
            Uri uri = Uri.parse(String.format(mEndpoint.getRoute(Route.LOG_OUT), access_token));

            HashMap<String, String> data = new HashMap<>();

            data.put("data", "{\"driverId\": " + "\"" + driverId + "\"" + "}");

            mHttpService.post(uri, data, listener);
        }
    }

    /**
     * id is used twice: it fills UPDATE's path slot ahead of the token, and it is also sent as the
     * id entry next to the JSON in data. The request goes out through HttpService.patch.
     */
    public void update(String userJson, String id, String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            Uri uri = Uri.parse(String.format(mEndpoint.getRoute(Route.UPDATE), id, access_token));

            HashMap<String, String> data = new HashMap<>();

            data.put("id", id);
            data.put("data", userJson);

            System.out.println(data);

            mHttpService.patch(uri, data, listener);
        }
    }

    /**
     * driverId fills both the route's first placeholder and the "id" field.
     */
    public void updateDriverStatus(String requestStatus, String driverId, String tripStatus, String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            Uri uri = Uri.parse(String.format(mEndpoint.getRoute(Route.UPDATEE), driverId, access_token));

            HashMap<String, String> data = new HashMap<>();

            data.put("id", driverId);
            data.put("requestStatus", requestStatus);
            data.put("tripstatus", tripStatus);

            System.out.println(data);

            mHttpService.patch(uri, data, listener);
        }
    }

    public void updatePassword(String oldPassword, String newPassword, String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            // Unlike update, this passes the token through the Endpoint.getRoute overload that
            // takes extra arguments, rather than through String.format.
            Uri uri = Uri.parse(mEndpoint.getRoute(Route.CHANGE_PASSWORD, access_token));

            HashMap<String, String> data = new HashMap<>();

            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);

            System.out.println(data.keySet());

            mHttpService.post(uri, data, listener);
        }
    }

    public void login(String data, RequestListener listener) {
        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.LOG_IN));

            mHttpService.post(uri, data, listener);
        }
    }

    /**
     * Same as login apart from the route and the call to HttpService.postNoTimeOut instead of
     * post.
     */
    public void signin(String data, RequestListener listener) {
        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.SIGN_IN));

            mHttpService.postNoTimeOut(uri, data, listener);
        }
    }

    /**
     * Posts to a fixed notifications URL that does not depend on the environment, using
     * HttpService.postWithHeaders.
     */
    public void sendNotification(String data, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse("https://onesignal.com/api/v1/notifications");

            mHttpService.postWithHeaders(uri, data, listener);
        }
    }

    public void getRoles(RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_ROLES));

            mHttpService.get(uri, listener);
        }
    }

    public void getAllDrivers(String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_DRIVERS, access_token));

            mHttpService.get(uri, listener);
        }
    }

    public void getAllCouriers(String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_COURIERS, access_token));

            mHttpService.get(uri, listener);
        }
    }

    /**
     * access_token travels in the map passed to HttpService.get, while userId is the only argument
     * given to the route.
     */
    public void getUserDetails(String userId, String access_token, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            HashMap<String, String> data = new HashMap<>();
            data.put("access_token", access_token);

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_USER_DETAILS, userId));

            mHttpService.get(uri, data, listener);
        }
    }

    /**
     * The route receives the cached user's id, uid and currentLocation, in the order of
     * UPDATE_DRIVER_GEO's three placeholders. The same uid and location are also sent in the body
     * map.
     */
    public void updateDriverLocation(String uid, String currentLocation, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            HashMap<String, String> data = new HashMap<>();
            data.put("userId", uid);
            data.put("currentLocation", currentLocation);

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.UPDATE_DRIVER_GEO, cache.getUser().getId(), uid, currentLocation));

            mHttpService.post(uri, data, listener);
        }
    }

    /**
     * Any exception, including one raised while reading the cached user, is caught and only
     * printed, so the listener hears nothing in that case.
     */
    public void sendStartTrip(String deliveryId, RequestListener listener) {
        try {
            if (mEndpoint != null && mHttpService != null) {

                JSONObject data = new JSONObject();
                data.put("deliveryId", deliveryId);

                Uri uri = Uri.parse(mEndpoint.getRoute(Route.START_TRIP, cache.getUser().getId(), deliveryId));

                mHttpService.post(uri, data.toString(), listener);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends a fixed set of form values to a fixed external URL that does not depend on the
     * environment; the Endpoint check only gates the call.
     */
    public void makeDSSRequest(RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            HashMap<String, String> data = new HashMap<>();
            data.put("amt", "3.0");
            data.put("acc", "0018010100030");
            data.put("lat", "5.6");
            data.put("lng", "-0.1");

            Uri uri = Uri.parse("https://mobi3.dssghana.com/api/transact/deposit");

            mHttpService.post(uri, data, listener);
        }
    }

    /**
     * Mirrors sendStartTrip with END_TRIP; errors are likewise only printed.
     */
    public void sendEndTrip(String deliveryId, RequestListener listener) {
        try {
            if (mEndpoint != null && mHttpService != null) {

                JSONObject data = new JSONObject();
                data.put("deliveryId", deliveryId);

                Uri uri = Uri.parse(mEndpoint.getRoute(Route.END_TRIP, cache.getUser().getId(), deliveryId));

                mHttpService.post(uri, data.toString(), listener);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * deliveryId goes in the body through postKeyValue, while the route carries only the cached
     * user's id.
     */
    public void getDeliveryStatus(String deliveryId, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            HashMap<String, String> data = new HashMap<>();
            data.put("deliveryId", deliveryId);

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_DELIVERY_STATUS, cache.getUser().getId()));

            mHttpService.postKeyValue(uri, data, listener);
        }
    }

    /**
     * data is passed on unchanged as the body, after being printed to standard output.
     */
    public void getNearByDrivers(String data, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {
            System.out.println(data);

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.GET_NEARBY_DRIVERS, cache.getUser().getId()));

            mHttpService.postNoTimeOut(uri, data, listener);
        }
    }

    /**
     * LinkedHashMap keeps driverId ahead of delivery when the map is iterated. This post overload
     * also receives the Context.
     */
    public void declineDelivery(String delivery, String driverId, RequestListener listener) {
        System.out.println(">>>>>>>decline" + delivery);
        System.out.println(">>>>>>>decline" + driverId);

        if (mEndpoint != null && mHttpService != null) {

            System.out.println(delivery);

            Map<String, String> data = new LinkedHashMap<String, String>();

            //Put your Data Content
            data.put("driverId", driverId);
            data.put("delivery", delivery);
            Uri uri = Uri.parse(mEndpoint.getRoute(Route.DECLINE_DELIVERY, cache.getUser().getId()));

            mHttpService.post(uri, data, mContext, listener);
        }
    }

    /**
     * adminId fills VEHICLE_BY_ID's path slot, and the cached user's id follows for the second
     * slot.
     */
    public void getVehicle(String adminId, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.VEHICLE_BY_ID, adminId, cache.getUser().getId()));

            mHttpService.get(uri, listener);
        }
    }

    public void getDriver(String userId, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.DRIVER_BY_ID, userId, cache.getUser().getId()));

            mHttpService.get(uri, listener);
        }
    }

    /**
     * Same shape as declineDelivery, posting a single customerId entry to
     * HISTORY_CUSTOMER_DELIVERIES.
     */
    public void historyDelivery(String customerId, RequestListener listener) {
        if (mEndpoint != null && mHttpService != null) {

            Map<String, String> data = new LinkedHashMap<String, String>();

            //Put your Data Content

            data.put("customerId", customerId);

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.HISTORY_CUSTOMER_DELIVERIES, cache.getUser().getId()));

            mHttpService.post(uri, data, mContext, listener);
        }
    }

    /**
     * The caller supplies the full body string; only the route is built here, from the cached
     * user's id.
     */
    public void makeDelivery(String data, RequestListener listener) {

        if (mEndpoint != null && mHttpService != null) {

            Uri uri = Uri.parse(mEndpoint.getRoute(Route.ADD_DELIVERY, cache.getUser().getId()));

            mHttpService.post(uri, data, listener);
        }
    }


    /**
     * Returns this unchanged so setup calls can be chained.
     */
    public Requests configure() {
        return this;
    }
}
