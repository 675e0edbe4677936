package alverel.agyei.liz.meyadeliveryapp

import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

/**
 * The progress dialog created in onBefore is kept here, where the response and error runnables
 * hide it.
 */
class DismissRequestListener(val activity: MainActivity) : RequestListener {
    var dialog: CustomProgressDialog? = null

    override fun onBefore() {
        dialog = CustomProgressDialog(activity.context)
        dialog?.show()
    }

    override fun onResponse(response: MResponse?) {
        // A null or non-JSON body is a failed request, and nothing is removed.
        val output = try { JSONObject(response?.body) } catch (e: Exception) { return onError(e) }
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference
        // Deletes the customer's trip node. With no delivery the key becomes the string "null".
        ref.child(activity.delivery?.customerId.toString()).removeValue()
        println("::::::::::::REsponse to end trip" + response?.body)
        // Delivery status, delivery and user are cleared only once the trip has ended ("data"), so
        // a retry keeps them.
        if (output.has("data")) {
            activity.cache?.saveDeliveryStatus("")
            activity.cache?.storeCurrentDelivery(null)
            activity.cache?.storeCurrentUser(null)
        }
        // A body with an "error" key logs out.
        if (output.has("error")) {
            activity.runOnUiThread { dialog?.hide() }
            Utils.logout(activity, response)
        } else {
            // The tag value is the channel prefix plus the customer id. For example, customer 42
            // in a test build gives "user_test_42".
            val deliveryChannel = if (BuildConfig.APPLICATION_ID.contains("test")) "user_test_" else "user_"
            // The customer is told only of a trip that has ended.
            if (output.has("data")) {
                App.request.sendNotification(
                    "{"
                            + "\"app_id\": \"" + "YOUR_ONESIGNAL_APP_ID" + "\","
                            + "\"contents\": {\"en\": \"english\"}, "
                            + "\"data\": {\"del_status\":\"delivered\", \"driverId\":\"" + activity.delivery?.driverId + "\"},"
                            + "\"filters\": [{\"field\": \"tag\", \"key\": \"delivery_channel\", \"relation\": \"=\", \"value\": \"" + deliveryChannel + "" + activity.delivery?.customerId + "\"}]"
                            + "}",
                    DismissLoggingRequestListener()
                )
            }
            activity.runOnUiThread(DismissResponseRunnable(this, response))
        }
    }


    override fun onError(e: Exception?) {
        e?.printStackTrace()
        activity.runOnUiThread(DismissErrorRunnable(this))
    }
}
