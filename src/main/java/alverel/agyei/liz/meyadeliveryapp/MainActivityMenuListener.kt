/*
 * Handles the two speed-dial actions, pick up and end trip, each only when the cache holds a
 * current delivery, and shows a toast otherwise. Pick up asks for confirmation in a GIF dialog and
 * then sends the start-trip request. The request's listener shows a progress dialog first, reads
 * the reply, saves the picked-up status, notifies the customer, and on the UI thread draws a route
 * from the driver to the recipient. End trip asks for confirmation and then opens the full-screen
 * trip cost dialog. The guard reads activity.cache.currentDelivery, while the request and the cost
 * use activity.delivery.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import com.mapbox.geojson.Point

import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener

import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.Fragments.FullScreenTripCostDialogFragment
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.JUtils
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

internal class MainActivityMenuListener(val activity: MainActivity) : SimpleMenuListenerAdapter() {
    override fun onMenuItemSelected(item: MenuItem?): Boolean {

        // A null item matches neither branch and falls through to return false.
        if (item?.itemId == R.id.action_pickup){
            if (activity.cache?.currentDelivery != null) {
                JUtils.createGIFDialog(activity.context, "CONFIRM PICK UP",
                        "Package picked up from customer and ready for delivery",
                        "CONFIRM",
                        R.drawable.pickupgif,
                        object : FancyGifDialogListener {
                            override fun OnClick() {
                                // The progress dialog is created in onBefore and hidden later on
                                // the UI thread.
                                App.request.sendStartTrip(activity.delivery?.id, object : MenuItemSelectedListener(activity) {
                                    override fun onBefore() {
                                        dialog = CustomProgressDialog(activity.context)
                                        dialog?.show()
                                    }

                                    override fun onResponse(response: MResponse?) {
                                        // A body that is not JSON is a failed request.
                                        val jsonObject = try { JSONObject(response?.body) } catch (e: Exception) { return onError(e) }
                                        // A reply with an "error" key takes the logout branch. A
                                        // reply with neither "error" nor "data" saves nothing, and
                                        // the UI branch then shows the error dialog.
                                        if (!jsonObject.has("error")) {
                                            // The picked-up status is saved, and the customer
                                            // told, only when the reply has "data".
                                            if (jsonObject.has("data")) {
                                                Cache.getInstance(activity.context).saveDeliveryStatus("package_picked_up")
                                                // Test builds use a separate notification tag channel
                                                val prefix: String
                                                // For customer id 42 the tag value is "user_test_42"
                                                // when the application id contains "test", and
                                                // "user_42" otherwise.
                                                if (BuildConfig.APPLICATION_ID.contains("test")) {
                                                    prefix = "user_test_";
                                                } else {
                                                    prefix = "user_";
                                                }
                                                // Tell the customer that the package was picked up
                                                App.request.sendNotification("{\"app_id\": \"YOUR_ONESIGNAL_APP_ID\"," +
                                                        "\"contents\": {\"en\": \"english\"}, \"data\": {\"del_status\":\"pick_up\"}," +
                                                        "\"filters\": [{\"field\": \"tag\", \"key\": \"delivery_channel\", \"relation\": \"=\", \"value\": \"${prefix}${activity.delivery?.customerId}\"}]}", MenuItemResponseListener(this))
                                            }
                                            // Every reply without "error" is printed, whether or
                                            // not it has "data".
                                            println("::::::::::::" + response?.body)
                                            // Hiding dialogs and drawing the route touch views, so
                                            // they run on the UI thread, where the body is parsed
                                            // again.
                                            activity.runOnUiThread(Runnable {
                                                if (JSONObject(response?.body).has("data")) {

                                                    dialog?.hide()


                                                    // Without a known location or delivery, the dialog
                                                    // is hidden but no route is fetched.
                                                    if (activity.currentLocation != null && activity.delivery != null) {
                                                        val origin = activity.currentLocation!!

                                                        // fromLngLat takes longitude first, so lng comes
                                                        // before lat; the !! throws if the recipient
                                                        // location or either coordinate is null.
                                                        val destination = Point.fromLngLat(activity.delivery?.recipientLocation?.lng!!, activity.delivery?.recipientLocation?.lat!!)

                                                        activity.fetchRoute(origin, destination, true)
                                                    }

                                                } else {
                                                    dialog?.hide()
                                                    Utils.createStandardOneButtonDialog(activity, "ERROR",
                                                            "There was an error updating trip status. Please try again",
                                                            "OK")
                                                }
                                            })

                                        } else {
                                            // Only the hide is posted to the UI thread;
                                            // Utils.logout runs on the thread that delivered the
                                            // response and receives that response.
                                            activity.runOnUiThread { dialog?.hide() }
                                            Utils.logout(activity, response)
                                        }
                                    }

                                    override fun onError(exception: Exception?) {
                                        exception?.printStackTrace()
                                        activity.runOnUiThread(MenuItemErrorRunnable(this))
                                    }
                                })
                            }
                        }, NoOpDialogListener)
            } else {
                Toast.makeText(activity, "No Current Delivery", Toast.LENGTH_LONG).show()
            }
        } else if (item?.itemId == R.id.action_endtrip){
            // The flag is cleared as soon as end trip is chosen, before the delivery check, so it
            // is reset even when only the toast appears.
            MyNotificationExtenderService.isAccepted = false
            if (activity.cache?.currentDelivery != null) {
                JUtils.createGIFDialog(activity.context, "END TRIP",
                        "Package Delivered to recipient successfully",
                        "CONFIRM",
                        R.drawable.deliverygif,
                        object : FancyGifDialogListener {
                            override fun OnClick() {

                                // %.2f rounds to two decimals using the default locale, so a cost
                                // of 12.5 becomes "12.50".
                                val amt = String.format("%.2f", activity.delivery?.deliveryCost)
                                val dialog = FullScreenTripCostDialogFragment()
                                // The formatted cost and the delivery id go to the fragment as
                                // arguments under "cost" and "id".
                                val bundle = Bundle()
                                bundle.putString("cost", amt)
                                bundle.putString("id", activity.delivery?.id)
                                dialog.arguments = bundle
                                dialog.show(activity.supportFragmentManager.beginTransaction(), FullScreenTripCostDialogFragment.TAG)
                            }
                        }, NoOpEndTripDialogListener)
            } else {
                Toast.makeText(activity, "No Current Delivery", Toast.LENGTH_LONG).show()
            }
        }

        // false is returned for every item, handled or not.
        return false
    }
}
