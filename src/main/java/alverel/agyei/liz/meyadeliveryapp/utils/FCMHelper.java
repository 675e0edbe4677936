/*
 * Sends Firebase Cloud Messaging data messages to the HTTP send endpoint through a single lazily
 * created helper. The topic helpers prefix "/topics/" to the name. Every send method funnels into
 * sendNotificationAndData, which hands the target and the data object to sendFcmMessage. That
 * method copies fixed fields into a Data model inside PostRequestData, serializes it with Gson and
 * posts it with OkHttp, first on an AsyncTask thread and then through an enqueued call. Callers
 * therefore get an empty string back before anything is sent, and the outcome is only logged.
 */
package alverel.agyei.liz.meyadeliveryapp.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import alverel.agyei.liz.meyadeliveryapp.model.Data;
import alverel.agyei.liz.meyadeliveryapp.model.PostRequestData;

public class FCMHelper {

    private static FCMHelper instance;
    public static final String TYPE_CONDITION = "condition", TYPE_TO = "to";
    private static final String FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY";
    private static final String URL_SEND = "https://fcm.googleapis.com/fcm/send";

    private FCMHelper() {

    }

    /**
     * The helper has no instance fields, so the shared instance carries no state from one send to
     * the next.
     */
    public static FCMHelper getInstance() {
        if (instance == null) {
            instance = new FCMHelper();
        }
        return instance;
    }

    public final static MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");


    /**
     * Send to FCM Notification Message
     */
    public String sendNotification(String typeTo, String target,
                                   JsonObject notificationJson) throws IOException {
        return sendNotificationAndData(typeTo, target, notificationJson, null);
    }

    /**
     * Send to FCM Data Message
     */
    public String sendData(String typeTo, String target, JsonObject dataJson)
            throws IOException {
        return sendNotificationAndData(typeTo, target, null, dataJson);
    }

    /**
     * Send to FCM Data Message; the notification object is not sent
     */
    public String sendNotificationAndData(String typeTo, String target,
                                          JsonObject notificationJson, JsonObject dataJson) throws IOException {
        String response = null;
        // TYPE_TO and TYPE_CONDITION take the same path; any other typeTo returns null and no
        // request is made.
        if (typeTo.equals(TYPE_TO) || typeTo.equals(TYPE_CONDITION)) {
            // The target, e.g. "/topics/news", is what sendFcmMessage receives as its topic
            // argument.
            response = sendFcmMessage(target, dataJson);
        }
        return response;
    }

    /**
     * Send Topic Data Message
     */
    public String sendTopicData(String topic, JsonObject dataJson)
            throws IOException {
        return sendData(TYPE_TO, "/topics/" + topic, dataJson);
    }

    /**
     * Send Topic Notification Message
     */
    public String sendTopicNotification(String topic,
                                        JsonObject notificationJson) throws IOException {
        return sendNotification(TYPE_TO, "/topics/" + topic, notificationJson);
    }

    /**
     * Send Topic Notification and Data Message
     */
    public String sendTopicNotificationAndData(String topic,
                                               JsonObject notificationJson, JsonObject dataJson) throws IOException {
        return sendNotificationAndData(TYPE_TO, "/topics/" + topic,
                notificationJson, dataJson);
    }

    public String sendFcmMessage(String topic, JsonObject dataObject) throws IOException {

        // The work runs on an AsyncTask background thread, so this method returns before the
        // message is even built.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Gson gson = new Gson();
                    Data data = new Data();
                    // All six of these keys must be present: get returns null for a missing key,
                    // the call on that null throws, and the catch below logs it, so nothing is
                    // sent.
                    data.setTitle(dataObject.get("title").getAsString());
                    data.setMessage(dataObject.get("message").getAsString());
                    data.setConference(dataObject.get("conference").getAsString());
                    data.setSession(dataObject.get("session").getAsString());
                    data.setUserName(dataObject.get("username").getAsString());
                    data.setId(dataObject.get("questionid").getAsString());

                    // moderatorId is the only optional field; when it is absent the Data field is
                    // left unset.
                    if (dataObject.has("moderatorId")) {
                        data.setModeratorId(dataObject.get("moderatorId").getAsString());
                    }

                    PostRequestData jsonObject = new PostRequestData();
                    // The topic helpers have already prefixed "/topics/" to a topic target.
                    jsonObject.setTo(topic);
                    jsonObject.setData(data);


                    String output = gson.toJson(jsonObject);

                    System.out.println(">>>>" + output);
                    final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    OkHttpClient client;
                    client = new OkHttpClient();
                    RequestBody body = RequestBody.create(JSON, output);
                    Request request = new Request.Builder()
                            .url(URL_SEND)
                            .header("Authorization", "key=" + FCM_SERVER_KEY)
                            .post(body)
                            .build();

                    Callback callback = new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.v("Fail Message", "fail");
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Log.v("response", response.toString());
                            // Closing the response returns its connection to OkHttp's pool.
                            response.close();
                        }
                    };

                    // enqueue hands the call to OkHttp's own dispatcher thread; the callback runs
                    // there and only logs the result.
                    client.newCall(request).enqueue(callback);
                } catch (Exception e) {
                    Log.d(">>>>>", "" + e);
                }
                return null;
            }
        }.execute();

        // The empty string is returned at once, whatever then happens to the send.
        return "";
    }
}
