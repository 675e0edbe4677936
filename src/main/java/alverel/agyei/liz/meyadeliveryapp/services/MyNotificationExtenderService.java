/*
 * Handles incoming OneSignal push payloads for both sides of a delivery: the customer's device and
 * the driver's device. onNotificationProcessing picks a branch by which keys the additional data
 * holds ("forUser", "del_status" or "delivery"). It then updates the Cache singleton and sends a
 * broadcast limited to this app, or, for a new delivery request, starts a geocoding task. When
 * MainActivity reports its screen visible, GenerateMarkerTask broadcasts the request to the
 * running UI; otherwise GenerateMarkerAlertTask opens AlertDialogActivity and may post a system
 * notification. Both tasks then wait 10 seconds, check the static isAccepted flag, and broadcast a
 * "cancel" status if it is still false.
 */
package alverel.agyei.liz.meyadeliveryapp.services;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.geocoder.android.AndroidGeocoder;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import alverel.agyei.liz.meyadeliveryapp.AlertDialogActivity;
import alverel.agyei.liz.meyadeliveryapp.App;
import alverel.agyei.liz.meyadeliveryapp.MainActivity;
import alverel.agyei.liz.meyadeliveryapp.R;
import alverel.agyei.liz.meyadeliveryapp.model.Delivery;
import alverel.agyei.liz.meyadeliveryapp.model.Driver;
import alverel.agyei.liz.meyadeliveryapp.model.User;
import alverel.agyei.liz.meyadeliveryapp.utils.Cache;
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse;
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener;
import alverel.agyei.liz.meyadeliveryapp.utils.Utils;

public class MyNotificationExtenderService extends NotificationExtenderService {
    /**
     * Set to the service itself on every call. GenerateMarkerTask reads it through
     * MyNotificationExtenderService.this.context, and the alert path passes it to its task as the
     * fourth parameter.
     */
    Context context;

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        context = this;
        // notifyDriverDelivered sends "userStatus":true, so on the receiving device a delivered
        // notice stops MainActivity's updater, but only if one is currently set.
        if (receivedResult.payload.additionalData.has("userStatus") && MainActivity.Companion.getMUIUpdater() != null) {
            MainActivity.Companion.getMUIUpdater().stopUpdates();
        }
        // The two branches differ in the status sent for "forUser"; both send the driver notice on
        // "delivered".
        if (MainActivity.Companion.isScreenVisible()) {
            // The payload is re-parsed with new JSONObject for every check. A parse error or a
            // missing key throws, is caught below, and abandons the rest of the branch, yet the
            // method still returns true.
            String payload = receivedResult.payload.additionalData.toString();

            try {
                if (new JSONObject(payload).has("forUser")) {
                    Intent in = new Intent("notification_broadcast_user_intent");
                    // The "driver" value is a string holding escaped JSON; removing every
                    // backslash before parsing turns it back into plain JSON text, e.g.
                    // {\"id\":\"7\"} becomes {"id":"7"}.
                    Driver driverProfile = Driver.fromJSON(new JSONObject( new JSONObject(payload).getString("driver").replaceAll("\\\\", "")).toString());

                    // The id is taken from the cached driver, not from the payload, so the stored
                    // profile keeps the locally known id. If getDriver() returns null this throws,
                    // and the broadcast is skipped.
                    driverProfile.setId(Cache.getInstance(context).getDriver().getId());
                    Cache.getInstance(context).storeDriverProfile(driverProfile);

                    System.out.println("::::::::::::::>>>>>drivdriver" + driverProfile);
                    System.out.println("::::::::::::::>>>>>" + new JSONObject(new JSONObject(payload).getString("driver").replaceAll("\\\\", "")));
                    in.putExtra("driver", driverProfile);
                    // With the screen visible the status is empty, whereas the background branch
                    // sends "request" for the same payload.
                    in.putExtra("status", "");
                    // setPackage limits delivery to receivers inside this app.
                    in.setPackage(getPackageName());
                    sendBroadcast(in);
                    System.out.println(":::::::::::::Send broadcast");
                } else {
                    try {
                        // del_status is matched case-insensitively against "pick_up", "delivered"
                        // and "tracking"; any other value does nothing.
                        if (new JSONObject(payload).has("del_status")) {
                            if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("pick_up")) {

                                Intent in = new Intent("notification_broadcast_user_intent");
                                in.putExtra("status", "package_picked_up");
                                in.setPackage(getPackageName());
                                sendBroadcast(in);
                                System.out.println(":::::::::::::Send broadcast pick up");

                                // The status string is persisted after the broadcast, so later
                                // readers of the cache see the same stage that was announced.
                                Cache.getInstance(context).saveDeliveryStatus("package_picked_up");
                            } else if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("delivered")) {

                                // In this branch local state is cleared and the broadcast is sent
                                // before notifyDriverDelivered. A missing "driverId" therefore
                                // throws only at the end. In the background branch the driver
                                // notice comes first, so a missing id there skips all the
                                // clearing.
                                Cache.getInstance(context).storeCurrentDelivery(null);
                                Cache.getInstance(context).storeCurrentDriver(null);
                                Intent in = new Intent("notification_broadcast_user_intent");
                                in.putExtra("status", "package_delivered");
                                in.setPackage(getPackageName());
                                sendBroadcast(in);
                                System.out.println(":::::::::::::Send broadcast delivered");
                                Cache.getInstance(context).saveDeliveryStatus("");
                                Cache.getInstance(context).storeCurrentUser(null);
                                notifyDriverDelivered(new JSONObject(payload).getString("driverId"));

                            } else if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("tracking")
                                    && Cache.getInstance(context).getCurrentDelivery() != null) {
                                // Tracking acts only when a delivery is already cached. It copies
                                // the payload's deliveryId onto that delivery, stores it again,
                                // and forwards lat and lng as the raw strings received.
                                Delivery currentDelivery = Cache.getInstance(context).getCurrentDelivery();
                                currentDelivery.setId(new JSONObject(payload).getString("deliveryId"));
                                Cache.getInstance(context).storeCurrentDelivery(currentDelivery);
                                Intent in = new Intent("notification_broadcast_user_intent");
                                in.putExtra("lat", new JSONObject(payload).getString("lat"));
                                in.putExtra("lng", new JSONObject(payload).getString("lng"));
                                in.putExtra("status", "package_tracking");
                                in.setPackage(getPackageName());

                                sendBroadcast(in);
                                System.out.println(":::::::::::::Send broadcast delivered");

                                Cache.getInstance(context).saveDeliveryStatus("package_tracking");
                            }
                        } else if (new JSONObject(payload).has("delivery")) {
                            // The Delivery is parsed here only for its two locations. The whole
                            // payload string goes along as the third parameter, so onPostExecute
                            // can parse delivery, user and driver again from it.
                            Delivery request = Delivery.fromJSON(new JSONObject(payload).getJSONObject("delivery").toString());
                            new GenerateMarkerTask().execute(request.getRecipientLocation(), request.getCustomerLocation(), payload);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Same key dispatch as the visible branch but without the inner try. A new request
            // here opens an activity instead of broadcasting to the UI.
            String payload = receivedResult.payload.additionalData.toString();

            try {
                if (new JSONObject(payload).has("forUser")) {
                    Intent in = new Intent("notification_broadcast_user_intent");

                    Driver driverProfile = Driver.fromJSON(new JSONObject( new JSONObject(payload).getString("driver").replaceAll("\\\\", "")).toString());
                    driverProfile.setId(Cache.getInstance(context).getDriver().getId());
                    Cache.getInstance(context).storeDriverProfile(driverProfile);

                    System.out.println("::::::::::::::>>>>>driver" + driverProfile);
                    System.out.println("::::::::::::::>>>>>" + new JSONObject(new JSONObject(payload).getString("driver").replaceAll("\\\\", "")));
                    in.putExtra("driver", driverProfile);
                    // "request" tells the receiver this driver profile came in while the screen
                    // was not visible.
                    in.putExtra("status", "request");
                    in.setPackage(getPackageName());
                    sendBroadcast(in);
                    System.out.println(":::::::::::::Send broadcast");
                } else if (new JSONObject(payload).has("del_status")) {
                    if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("pick_up")) {

                        Intent in = new Intent("notification_broadcast_user_intent");
                        in.putExtra("status", "package_picked_up");
                        in.setPackage(getPackageName());
                        sendBroadcast(in);
                        System.out.println(":::::::::::::Send broadcast pick up");

                        Cache.getInstance(context).saveDeliveryStatus("package_picked_up");
                    } else if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("delivered")) {
                        // Tell the driver that the delivery has been completed
                        notifyDriverDelivered(new JSONObject(payload).getString("driverId"));
                        Cache.getInstance(context).storeCurrentDelivery(null);
                        Cache.getInstance(context).storeCurrentDriver(null);
                        Intent in = new Intent("notification_broadcast_user_intent");
                        in.putExtra("status", "package_delivered");
                        in.setPackage(getPackageName());
                        sendBroadcast(in);
                        System.out.println(":::::::::::::Send broadcast delivered");
                        Cache.getInstance(context).saveDeliveryStatus("");
                        Cache.getInstance(context).saveDeliveryStatus("");
                        Cache.getInstance(context).storeCurrentUser(null);

                    } else if (new JSONObject(payload).getString("del_status").equalsIgnoreCase("tracking")
                            && Cache.getInstance(context).getCurrentDelivery() != null) {
                        Delivery currentDelivery = Cache.getInstance(context).getCurrentDelivery();
                        currentDelivery.setId(new JSONObject(payload).getString("deliveryId"));
                        Cache.getInstance(context).storeCurrentDelivery(currentDelivery);

                        Intent in = new Intent("notification_broadcast_user_intent");
                        in.putExtra("lat", new JSONObject(payload).getString("lat"));
                        in.putExtra("lng", new JSONObject(payload).getString("lng"));
                        in.putExtra("status", "package_tracking");
                        in.setPackage(getPackageName());
                        sendBroadcast(in);
                        System.out.println(":::::::::::::Send broadcast delivered");

                        Cache.getInstance(context).saveDeliveryStatus("package_tracking");
                    }
                } else if (new JSONObject(payload).has("delivery")) {
                    Delivery request = Delivery.fromJSON(new JSONObject(payload).getJSONObject("delivery").toString());
                    // The service context is passed as the fourth parameter because
                    // GenerateMarkerAlertTask builds its geocoder inside doInBackground from it.
                    new GenerateMarkerAlertTask().execute(request.getRecipientLocation(), request.getCustomerLocation(), payload, context);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        System.out.println(":::::::::::::Additional Data" + receivedResult.payload.additionalData);
        return true;
    }

    /**
     * Tells the trip's driver (tag "driver_<driverId>") that the customer has seen the delivery.
     */
    private void notifyDriverDelivered(String driverId) {
        // Builds the OneSignal notification body by string concatenation. JSONObject.quote escapes
        // and quotes the tag value, so a driverId containing quotes cannot break the JSON. The
        // filter targets devices whose "delivery_channel" tag equals "driver_<driverId>", e.g.
        // driverId 42 gives "driver_42". The data carries userStatus:true, which the check at the
        // top of onNotificationProcessing reacts to.
        App.request.sendNotification("{" +
                "\"app_id\": \"YOUR_ONESIGNAL_APP_ID\"," +
                "\"contents\": {\"en\": \"english\"}," +
                " \"data\": {\"userStatus\":true},"+
                "\"filters\": [{\"field\": \"tag\", \"key\": \"delivery_channel\", \"relation\": \"=\", \"value\": " + JSONObject.quote("driver_" + driverId) + "}]}", new RequestListener() {
            @Override
            public void onBefore() {

            }

            @Override
            public void onResponse(MResponse response) {
                // The response body is only logged and an error is only printed; nothing is
                // retried and no state changes either way.
                System.out.println("::::::::" + response.getBody());
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Parameters are, in order: recipient Location, customer Location and the raw payload JSON
     * string. Each non-null location is reverse-geocoded to a feature name off the main thread,
     * then the request is broadcast to the visible UI.
     */
    class GenerateMarkerTask extends AsyncTask<Object, Void, String[]> {
        AndroidGeocoder geocoder = null;
        LatLng position = null;
        alverel.agyei.liz.meyadeliveryapp.model.Location recipientLocation = null;
        alverel.agyei.liz.meyadeliveryapp.model.Location customerLocation = null;
        String json = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The geocoder is built before the background work starts, using the service context
            // and the map access token resource, and doInBackground relies on it being set.
            geocoder = new AndroidGeocoder(MyNotificationExtenderService.this.context, Locale.getDefault());
            geocoder.setAccessToken(getString(R.string.map_access_token));

        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);

            Intent in = new Intent("notification_broadcast_driver_intent");
            try {
                // A parse failure here is caught, leaving only the extras already added. The
                // broadcast below still goes out with status, raw JSON and both place names.
                Delivery deliveryData = Delivery.fromJSON(new JSONObject(json).getJSONObject("delivery").toString());
                in.putExtra("del_data", deliveryData);
                User user = User.fromJSON(new JSONObject(json).getJSONObject("user").toString());
                in.putExtra("user", user);
                System.out.println("::::::::::::::>>>>>" + json);
                System.out.println("::::::::::::::>>>>>" + new JSONObject(new JSONObject(json).getString("driver").replaceAll("\\\\", "")));
                Driver driverProfile = Driver.fromJSON(new JSONObject( new JSONObject(json).getString("driver").replaceAll("\\\\", "")).toString());
                driverProfile.setId(Cache.getInstance(MyNotificationExtenderService.this.context).getDriver().getId());

                Cache.getInstance(MyNotificationExtenderService.this.context).storeCurrentUser(user);
                Cache.getInstance(MyNotificationExtenderService.this.context).storeDriverProfile(driverProfile);
                in.putExtra("driver", driverProfile);

            } catch (Exception e) {
                e.printStackTrace();
            }
            in.putExtra("status", "");
            in.putExtra("dataa", json);
            // Index 1 holds the customer place and index 0 the recipient place, matching
            // doInBackground. An entry stays null when its location was null, the lookup threw, or
            // no result came back; it is "" only when the first result has no feature name.
            in.putExtra("customerLocation", strings[1]);
            in.putExtra("recipientLocation", strings[0]);
            in.setPackage(getPackageName());
            sendBroadcast(in);
            System.out.println(":::::::::::::Send broadcast");

            // A Handler on the main looper makes the delayed check run on the main thread, 10000
            // ms after this broadcast.
            Handler handler = new Handler(Looper.getMainLooper());

            // Cancel the request if it has not been accepted after 10 seconds
            handler.postDelayed(() -> {


                System.out.println("in looper");
                // isAccepted is read once, when the delay ends. Nothing in this class writes it,
                // so its value comes from elsewhere and persists across requests.
                if (!isAccepted) {
                    System.out.println("ggggggggggg");
                    Intent d = new Intent("notification_broadcast_driver_intent");
                    d.putExtra("status", "cancel");
                    d.setPackage(getPackageName());
                    sendBroadcast(d);

                } else {
                    System.out.println("nope nope");
                }


            }, 10000);


        }

        @Override
        protected String[] doInBackground(Object... params) {
            // names[0] holds the recipient place and names[1] the customer place; both start as
            // null.
            String[] names = new String[2];
            json = (String) params[2];
            if (params[0] != null) {

                recipientLocation = (alverel.agyei.liz.meyadeliveryapp.model.Location) params[0];

                position = new LatLng(recipientLocation.getLat(), recipientLocation.getLng());

                try {

                    // Asks for at most one result; only the first Address's feature name is used.
                    List<Address> possibles = geocoder.getFromLocation(position.latitude, position.longitude, 1);

                    if (possibles != null && !possibles.isEmpty()) {
                        System.out.println("::::::::::::::" + possibles);
                        if (possibles.get(0).getFeatureName() != null) {
                            names[0] = possibles.get(0).getFeatureName();
                        } else {
                            names[0] = "";
                        }
                    } else {
                        System.out.println(":::::::::::::no feature name");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                System.out.println(":::::::::::::null names");
            }

            // Repeats the recipient steps for the customer location, writing into names[1]. A
            // failure here does not affect names[0].
            if (params[1] != null) {

                customerLocation = (alverel.agyei.liz.meyadeliveryapp.model.Location) params[1];

                position = new LatLng(customerLocation.getLat(), customerLocation.getLng());

                try {

                    List<Address> possibles = geocoder.getFromLocation(position.latitude, position.longitude, 1);


                    if (possibles != null && !possibles.isEmpty()) {
                        System.out.println("::::::::::::::" + possibles);
                        if (possibles.get(0).getFeatureName() != null) {
                            names[1] = possibles.get(0).getFeatureName();
                        } else {
                            names[1] = "";
                        }
                    } else {
                        System.out.println(":::::::::::::no feature name");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                System.out.println(":::::::::::::null names");
            }
            return names;
        }
    }

    /**
     * Does the same geocoding as GenerateMarkerTask but opens AlertDialogActivity instead of
     * broadcasting. It also posts a system notification when the screen is off. Parameters are
     * recipient Location, customer Location, raw payload JSON and a Context.
     */
    class GenerateMarkerAlertTask extends AsyncTask<Object, Void, String[]> {
        AndroidGeocoder geocoder = null;
        LatLng position = null;
        alverel.agyei.liz.meyadeliveryapp.model.Location recipientLocation = null;
        alverel.agyei.liz.meyadeliveryapp.model.Location customerLocation = null;
        String json = "";
        /**
         * Shadows the service's field. It is set in doInBackground and read in onPostExecute, so
         * it holds the context passed in as params[3].
         */
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);


            // The intent is created outside the try but started inside it. Any parse failure below
            // means no activity, no cancel timer and no notification, unlike GenerateMarkerTask,
            // which still broadcasts.
            Intent intent = new Intent(context, AlertDialogActivity.class);

            try {

                Delivery deliveryData = Delivery.fromJSON(new JSONObject(json).getJSONObject("delivery").toString());
                intent.putExtra("del_data", deliveryData);
                System.out.println("::::::::::::::>>>>>" + json);
                System.out.println("::::::::::::::>>>>>" + new JSONObject(new JSONObject(json).getString("driver").replaceAll("\\\\", "")));
                Driver driverProfile = Driver.fromJSON(new JSONObject( new JSONObject(json).getString("driver").replaceAll("\\\\", "")).toString());
                driverProfile.setId(Cache.getInstance(context).getDriver().getId());
                Cache.getInstance(context).storeDriverProfile(driverProfile);
                intent.putExtra("driver", driverProfile);
                intent.putExtra("dataa", json);
                intent.putExtra("status", "");
                User user = User.fromJSON(new JSONObject(json).getJSONObject("user").toString());
                Cache.getInstance(context).storeCurrentUser(user);
                intent.putExtra("user", user);
                intent.putExtra("customerLocation", strings[1]);
                intent.putExtra("recipientLocation", strings[0]);
                intent.putExtra("status", "");
                intent.putExtra("delivery", deliveryData);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // CLEAR_TASK also clears any existing activities in that task first.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                Handler handler = new Handler(Looper.getMainLooper());

                // Cancel the request if it has not been accepted after 10 seconds
                handler.postDelayed(() -> {


                    System.out.println("in looper");
                    if (!isAccepted) {
                        System.out.println("ggggggggggg");
                        // This action name ends in "R", unlike the broadcast task's cancel, so
                        // only receivers registered for this exact name, such as one in the alert
                        // screen, get it.
                        Intent in = new Intent("notification_broadcast_driver_intentR");
                        in.putExtra("status", "cancel");
                        in.setPackage(getPackageName());
                        sendBroadcast(in);
                    } else {
                        System.out.println("nope nope");
                    }


                }, 10000);

                // The screen state decides whether a system notification is posted in addition to
                // the activity that was just started.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                boolean isScreenOn = false;
                // isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to
                // isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = pm.isInteractive(); // check if screen is on
                } else {
                    isScreenOn = pm.isScreenOn();
                }

                if (!isScreenOn) {

                    // The notification carries the same intent, so tapping it opens the alert
                    // screen. Its text reads "Deliver <package> to <recipient> from <customer
                    // place> to <recipient place>", and a place that failed to resolve appears as
                    // "null".
                    Utils.Companion.getNotification(context, "Incoming Delivery Request", "Deliver " + deliveryData.getPackageName() + " to " + deliveryData.getRecipientFullName() + " from " + strings[1] + " to " + strings[0], intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected String[] doInBackground(Object... params) {
            // The context must be read before the geocoder is built. Both happen on the background
            // thread, unlike GenerateMarkerTask, which builds its geocoder in onPreExecute.
            context = (Context) params[3];
            geocoder = new AndroidGeocoder(context, Locale.getDefault());
            geocoder.setAccessToken(getString(R.string.map_access_token));
            String[] names = new String[2];

            json = (String) params[2];
            if (params[0] != null) {

                recipientLocation = (alverel.agyei.liz.meyadeliveryapp.model.Location) params[0];

                position = new LatLng(recipientLocation.getLat(), recipientLocation.getLng());

                try {

                    List<Address> possibles = geocoder.getFromLocation(position.latitude, position.longitude, 1);

                    if (possibles != null && !possibles.isEmpty()) {
                        System.out.println("::::::::::::::" + possibles);
                        if (possibles.get(0).getFeatureName() != null) {
                            names[0] = possibles.get(0).getFeatureName();
                        } else {
                            names[0] = "";
                        }
                    } else {
                        System.out.println(":::::::::::::no feature name");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                System.out.println(":::::::::::::null names");
            }

            if (params[1] != null) {

                customerLocation = (alverel.agyei.liz.meyadeliveryapp.model.Location) params[1];

                position = new LatLng(customerLocation.getLat(), customerLocation.getLng());

                try {

                    List<Address> possibles = geocoder.getFromLocation(position.latitude, position.longitude, 1);


                    if (possibles != null && !possibles.isEmpty()) {
                        System.out.println("::::::::::::::" + possibles);
                        if (possibles.get(0).getFeatureName() != null) {
                            names[1] = possibles.get(0).getFeatureName();
                        } else {
                            names[1] = "";
                        }
                    } else {
                        System.out.println(":::::::::::::no feature name");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                System.out.println(":::::::::::::null names");
            }
            return names;
        }
    }

    /**
     * Shared by both tasks' 10-second checks; it is false by default, so a request counts as not
     * accepted unless something sets it first.
     */
    public static boolean isAccepted;
}
