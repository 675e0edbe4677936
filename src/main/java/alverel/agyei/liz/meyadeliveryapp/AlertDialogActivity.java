/*
 * Shows an incoming delivery request to a driver with a beep and lets the driver accept or decline
 * it; when started without a delivery extra it shows a price dialog instead. Accepting runs a
 * chain of server requests through App.request, stores the results in the Cache singleton and
 * opens MainActivity. Declining clears the cached state, tells the server and opens MainActivity
 * with a close action. A broadcast receiver, registered in onResume and unregistered in onPause,
 * withdraws the request if a cancel status arrives before the driver declines. The dialog field
 * keeps the request dialog so a failed step can show it again, and the static
 * MyNotificationExtenderService.isAccepted flag records the driver's answer.
 */
package alverel.agyei.liz.meyadeliveryapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

import alverel.agyei.liz.meyadeliveryapp.model.Delivery;
import alverel.agyei.liz.meyadeliveryapp.model.Driver;
import alverel.agyei.liz.meyadeliveryapp.model.Vehicle;
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService;
import alverel.agyei.liz.meyadeliveryapp.utils.Cache;
import alverel.agyei.liz.meyadeliveryapp.utils.JUtils;
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse;
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener;
import alverel.agyei.liz.meyadeliveryapp.utils.Utils;

public class AlertDialogActivity extends Activity {

    /**
     * The request being shown. After a successful accept it is replaced by the server's saved
     * copy, and it stays null when the activity was opened without a delivery extra.
     */
    Delivery delivery;
    Cache cache;
    /**
     * Set when the driver presses decline, so a cancel broadcast that arrives during the decline
     * request does not clear the cache and finish the activity a second time.
     */
    boolean cameToDecline = false;
    String recipientLocation, customerLocation;
    /**
     * The request dialog, built in displayAlert and kept here so showRequestAgain can display it
     * again after a failed request.
     */
    Dialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a delivery extra, only the price dialog is shown and both delivery and cache
        // stay null. The receiver's delivery check keeps it from touching the null cache.
        if (getIntent().hasExtra("delivery")) {
            delivery = (Delivery) getIntent().getExtras().get("delivery");
            cache = Cache.getInstance(AlertDialogActivity.this);
            recipientLocation = getIntent().getStringExtra("recipientLocation");
            customerLocation = getIntent().getStringExtra("customerLocation");
            registerNotificationReceivedReceiver();
            displayAlert();
        } else {
            JUtils.createPriceDialog(this, "",false).show();

        }

    }

    /**
     * A status of cancel, in any letter case, withdraws the request: it stops the beep, empties
     * the cached status, delivery and user, and closes both the dialog and the activity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getExtras().getString("status");
            System.out.println("in receive alertactivity");
            // Only a shown request is cancelled; the price dialog alone has nothing to clear.
            if (delivery != null && !cameToDecline && status.equalsIgnoreCase("cancel")) {

                MyNotificationExtenderService.isAccepted = false;
                Utils.Companion.stopBeep();
                cache.saveDeliveryStatus("");
                cache.storeCurrentDelivery(null);
                cache.storeCurrentUser(null);
                dialog.dismiss();
                finish();
            }
        }
    };

    /*Show the delivery request with accept and decline actions*/
    private void displayAlert() {
        // The beep starts together with the dialog and is stopped by accept, decline or a cancel
        // broadcast.
        Utils.Companion.playBeep(AlertDialogActivity.this);


          // Both button lambdas read the dialog field only when a button is pressed, and by then
          // this assignment has run.
          dialog = JUtils.createNGIFDialog(this, "REQUEST FOR DELIVERY", "Deliver a " + delivery.getPackageName() + " from " + customerLocation + " to " + recipientLocation, view -> { //Positive Button Action
            Utils.Companion.stopBeep();
            MyNotificationExtenderService.isAccepted = true;
            System.out.println(":::::::::::in dialog");
            // Here dialog still means the field, the request dialog. From the next line on, the
            // name means the local progress dialog, which the callbacks below dismiss.
            dialog.dismiss();
            ProgressDialog dialog = ProgressDialog.show(AlertDialogActivity.this, "", "Please wait...");

            /*Dismiss notification*/
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clears all notifications this app has posted.
            notificationManager.cancelAll();

            // Accepting runs three requests in order: update statuses, notify the customer, then
            // save the delivery. Each starts only in the previous onResponse, so any error stops
            // the chain and shows the request again.
            App.request.updateDriverStatus("accepted", cache.getDriver().getId(), "onway",cache.getUser().getId(), new RequestListener() {
                @Override
                public void onResponse(MResponse response) {
                    try {

                        // The status response body holds the driver fields plus a vehicleId, which
                        // is read into a bare Vehicle. A missing vehicleId throws and sends the
                        // driver back to the request.
                        Driver driver = Driver.fromJSON(response.getBody());
                        Vehicle vehicle = new Vehicle();
                        vehicle.setId(new JSONObject(response.getBody()).getString("vehicleId"));
                        driver.setVehicle(vehicle);

                        // Cached because later steps read the driver and its vehicle id back from
                        // the cache, not from this local.
                        cache.storeDriverProfile(driver);
                        System.out.println(response.getBody() + cache.getDriver());
                        Driver sentDriver;

                        // The full cached profile is preferred when it has an id; otherwise the
                        // driver just stored from this response goes into the customer
                        // notification.
                        if (cache.getFullDriver().getId() != null) {
                            sentDriver = cache.getFullDriver();
                            System.out.println("Driver Full " + cache.getFullDriver());
                        } else {
                            sentDriver = cache.getDriver();
                            System.out.println("Driver NN " + cache.getDriver());
                        }

                        System.out.println("Driver Det" + sentDriver);
                        // Targets devices tagged delivery_channel = "user_<customerId>", for
                        // example "user_42" for customer id 42 ("user_test_42" in test builds), so
                        // only the requesting customer gets the driver details.
                        String channel = BuildConfig.APPLICATION_ID.contains("test") ? "user_test_" : "user_";
                        // The delivery serialized with sentDriver is spliced in unquoted as the
                        // data value, so toJSON must return the text of a JSON object.
                        App.request.sendNotification("{\"app_id\": \"YOUR_ONESIGNAL_APP_ID\",\"contents\": {\"en\": \"english\"}, \"data\": " + delivery.toJSON(sentDriver) + ",\"filters\": [{\"field\": \"tag\", \"key\": " +
                                "\"delivery_channel\", \"relation\": \"=\", \"value\": " +
                                "\"" + channel + delivery.getCustomerId() + "\"}" + "]}", new RequestListener() {

                            @Override
                            public void onResponse(MResponse response) {
                                System.out.println("response>>>>>>> " + response.getBody());

                                // Both ids come from the driver cached in the first step, which
                                // links the saved delivery to this driver and vehicle.
                                delivery.setVehicleId(cache.getDriver().getVehicle().getId());
                                delivery.setDriverId(cache.getDriver().getId());
                                App.request.makeDelivery(delivery.toJSON(), new RequestListener() {

                                    @Override
                                    public void onResponse(MResponse response) {
                                        try {

                                            // The progress dialog closes before parsing starts. If
                                            // parsing fails below, showRequestAgain dismisses it
                                            // again and reopens the request.
                                            dialog.dismiss();
                                            System.out.println(":::::::delivery saved " + response.getBody());
                                            // The saved delivery is expected under a data object.
                                            // Without one, a JSONException lands in the catch and
                                            // the request is shown again.
                                            JSONObject payload = new JSONObject(response.getBody()).getJSONObject("data");
                                            cache.saveDeliveryStatus("package_delivery_accepted");

                                            // The local request is replaced by the server's copy,
                                            // so the cache holds the delivery as the server saved
                                            // it.
                                            delivery = (Delivery.fromJSON(payload.toString()));
                                            cache.storeCurrentDelivery(delivery);
                                            cache.saveDeliveryCustomer(delivery.getCustomerId());

                                            // Set false right before this activity deletes the
                                            // driver's ongoing/<driverId> node in the Firebase
                                            // Realtime Database.
                                            triggerRemoval=false;
                                            FirebaseDatabase.getInstance().getReference().child("ongoing")
                                                    .child(cache.getDriver().getId()).removeValue();
                                            // MainActivity is opened before finish, so the driver
                                            // lands there with the accepted delivery already
                                            // cached.
                                            startActivity(new Intent(AlertDialogActivity.this, MainActivity.class));
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            showRequestAgain(dialog);
                                        }
                                    }


                                    @Override
                                    public void onError(Exception exception) {
                                        exception.printStackTrace();
                                        showRequestAgain(dialog);
                                    }

                                    @Override
                                    public void onBefore() {
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception exception) {
                                exception.printStackTrace();
                                showRequestAgain(dialog);
                            }

                            @Override
                            public void onBefore() {
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        showRequestAgain(dialog);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                    showRequestAgain(dialog);
                }

                @Override
                public void onBefore() {
                }
            });
        }, view -> {//Negative Button Action


            // Set first, so the receiver ignores any cancel broadcast from this point on.
            cameToDecline = true;
            MyNotificationExtenderService.isAccepted = false;
            Utils.Companion.stopBeep();
            // Local state is cleared before the server is told, so the cache is empty even if
            // declineDelivery fails; the request then shows again, so the driver can decline again.
            cache.saveDeliveryStatus("");
            cache.storeCurrentDelivery(null);
            cache.storeCurrentUser(null);
            dialog.dismiss();

            // Shadows the field in the same way as the accept path; the decline callbacks dismiss
            // this progress dialog.
            ProgressDialog dialog = ProgressDialog.show(AlertDialogActivity.this, "", "Please wait...");

            // The delivery field is still set here, because clearing the cache does not touch it.
            App.request.declineDelivery(delivery.toJSON(),cache.getDriver().getId(), new RequestListener() {

                @Override
                public void onResponse(MResponse response) {

                    dialog.dismiss();
                    System.out.println(">>>in AlertActivity"+response.getBody());
                    triggerRemoval=false;
                    FirebaseDatabase.getInstance().getReference().child("ongoing")
                            .child(cache.getDriver().getId()).removeValue();
                    Intent i = new Intent(AlertDialogActivity.this, MainActivity.class);
                    // Unlike the accept path, MainActivity is started with action set to close.
                    i.putExtra("action", "close");
                    startActivity(i);
                    finish();
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                    showRequestAgain(dialog);
                }

                @Override
                public void onBefore() {
                }
            });

        });

        dialog.show();
    }

    /**
     * A failed step closes the progress dialog and shows the request again, so the driver can
     * answer it once more.
     */
    private void showRequestAgain(Dialog progress) {
        // Runs both dialog calls on the UI thread, whatever thread the listener callback arrives
        // on.
        runOnUiThread(() -> {
            progress.dismiss();
            // Shows the request dialog again, so its accept and decline buttons work once more
            // with the current delivery.
            dialog.show();
        });
    }

    /**
     * Static and shared by every instance. It starts true, and in this class it is set false only
     * by the accept and decline success paths, each right before the ongoing entry is removed.
     */
    public static boolean triggerRemoval = true;
    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no cancel broadcast reaches this activity
        // while it is paused.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again each time the activity comes to the front, matching the unregister in
        // onPause.
        registerNotificationReceivedReceiver();

    }



    private void registerNotificationReceivedReceiver(){
        // Only broadcasts with this action reach the receiver, and their extras must carry a
        // status string.
        IntentFilter filter = new IntentFilter("notification_broadcast_driver_intentR");
        registerReceiver(receiver,filter);
    }

}
