/*
 * Turns a delivery-request payload into a notification in two steps that share state through the
 * fields. doInBackground takes four arguments in a fixed order, stores the context and JSON, and
 * geocodes the two locations to place names. onPostExecute then parses the delivery, driver and
 * user, caches the driver profile, and posts a notification whose intent carries them to
 * NotificationReceiver. A timed wake lock lights the screen when it is off.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import android.content.Context
import android.content.Intent
import android.location.Address
import android.os.AsyncTask
import android.os.Build
import android.os.PowerManager

import com.google.android.gms.maps.model.LatLng
import com.mapbox.geocoder.android.AndroidGeocoder

import java.util.Locale

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.R
import alverel.agyei.liz.meyadeliveryapp.broadcastreceivers.NotificationReceiver
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.model.Location
import alverel.agyei.liz.meyadeliveryapp.model.User

/**
 * Reverse-geocodes both locations off the main thread, then posts a delivery-request notification
 * built from the JSON payload. Result index 0 holds the recipient place name and index 1 the
 * customer's. Either may be null.
 */
class GenerateMarkerNotificationTask : AsyncTask<Any, Void, Array<String?>>() {

    var recipientLocation: Location? = null
    var customerLocation: Location? = null
    var position: LatLng? = null
    var context: Context? = null
    /**
     * Empty until doInBackground stores the payload; parsing an empty string throws, and no
     * notification is posted.
     */
    var json: String = ""
    var geocoder: AndroidGeocoder? = null

    override fun onPostExecute(strings: Array<String?>) {
        super.onPostExecute(strings)

        val i = Intent("com.example.meyadeliveryapp.accept")
        try {
            // If the payload fails to parse, for example a missing "delivery", "driver" or "user",
            // control jumps to the catch below and no notification is posted.
            val delivery = Delivery.fromJSON(
                    JSONObject(json).getJSONObject("delivery").toString()
            )
            // del_data is the key MainActivity's handleIntent and showRequest look for.
            i.putExtra("del_data", delivery)

            println("::::::::::::::>>>>>"+json)

            // The driver object arrives as an escaped JSON string
            println("::::::::::::::>>>>>"+JSONObject(JSONObject(json).getString("driver").replace(Regex("\\\\"), "")))
            // The pattern matches one backslash and removes every one, so an escaped
            // {\"id\":\"3\"} becomes {"id":"3"}, which parses.
            val driverProfile = Driver.fromJSON(
                    JSONObject(JSONObject(json).getString("driver").replace(Regex("\\\\"), "")).toString()
            )

            // The stored profile keeps the cached driver's id instead of the one in the payload.
            driverProfile.id = Cache.getInstance(context).driver.id
            // Stored before the notification is posted, so the cached profile changes even if the
            // notification is never tapped.
            Cache.getInstance(context).storeDriverProfile(driverProfile)
            i.putExtra("driver", driverProfile)
            i.putExtra("status", "")
            i.putExtra("dataa", json)
            val u = User.fromJSON(
                    JSONObject(json).getJSONObject("user").toString()
            )
            println("::::::::::::>>>>>>>>user " + u)
            // user is the key showRequest reads for the customer.
            i.putExtra("user", u)
            // Indices follow doInBackground. The text reads "from" customer (1) "to" recipient
            // (0), and a null entry prints as "null".
            i.putExtra("customerLocation", strings[1])
            i.putExtra("recipientLocation", strings[0])

            // setClass makes the intent explicit, so NotificationReceiver gets it whatever its
            // action string is.
            i.setClass(context, NotificationReceiver::class.java)
            // With index 1 "Market" and index 0 "Airport", the text ends "from Market to Airport".
            Utils.getNotification(context, "Incoming Delivery Request", "Deliver ${delivery.packageName} to ${delivery.recipientFullName} from ${strings[1]} to ${strings[0]}", i)

            val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager

            // isInteractive exists from API 20 (KITKAT_WATCH). Older devices fall back to
            // isScreenOn.
            val isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                powerManager.isInteractive else powerManager.isScreenOn

            // Briefly wake the screen so the incoming request is seen
            if (!isScreenOn) {
                val wl = powerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK or
                          PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock")
                // The timeout releases the lock after 3000 ms, so no release call is needed.
                wl.acquire(3000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // objects: recipient Location, customer Location, JSON payload, Context
    override fun doInBackground(vararg objects: Any?): Array<String?> {

        // The context is kept in a field because onPostExecute needs it for the cache, the
        // notification and the wake lock.
        context = objects[3] as Context
        // A geocoder is created for each task, and its token is set before any lookup.
        geocoder = AndroidGeocoder(context, Locale.getDefault())

        geocoder?.setAccessToken(context?.getString(R.string.map_access_token))

        // Both entries start null, and each is filled only by its own lookup.
        val result = arrayOfNulls<String>(2)

        // Stored for onPostExecute, which parses it on the main thread.
        json = objects[2] as String

        // A null location leaves its result entry null.
        if (objects[0] != null) {
            val addresses: List<Address>?
            recipientLocation = objects[0] as Location
            position = LatLng(recipientLocation?.lat!!, recipientLocation?.lng!!)

            try {

                // Only the first match is requested. Its featureName, or "" if it has none,
                // becomes the label. The entry stays null when nothing matches or geocoding
                // throws.
                addresses = geocoder?.getFromLocation(position?.latitude!!, position?.longitude!!, 1)
                // Comparing with true treats a null list the same as an empty one.
                if (addresses?.isNotEmpty() == true) {
                    println("::::::::::::::"+addresses)
                    // A match whose featureName is "Market" gives result[0] = "Market".
                    result[0] = addresses[0].featureName ?: ""
                } else {
                    println(":::::::::::::no feature name")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }else{
            println(":::::::::::::null names")
        }

        if (objects[1] != null){
            // The same steps for the customer fill index 1.
            customerLocation = objects[1] as Location
            position = LatLng(customerLocation?.lat!!, customerLocation?.lng!!)

            try {

                val addresses = geocoder!!.getFromLocation(position?.latitude!!, position?.longitude!!, 1)
                if (addresses?.isNotEmpty() == true) {
                    println("::::::::::::::"+addresses)
                    result[1] = addresses[0].featureName ?: ""


                } else {
                    println(":::::::::::::no feature name")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else{
            println(":::::::::::::null names")
        }

        // Handed to onPostExecute, which runs on the main thread.
        return result
    }

}
