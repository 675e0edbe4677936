package alverel.agyei.liz.meyadeliveryapp

import com.google.firebase.database.FirebaseDatabase
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

/**
 * The dialog sits in a shared holder so the one created in onBefore stays reachable by every
 * holder of the same reference.
 */
class DismissRequestListener(val activity: MainActivity, val dialog: Ref.ObjectRef<CustomProgressDialog?>) : RequestListener {

    override fun onBefore() {
        dialog.element = CustomProgressDialog(activity.context)
        dialog.element?.show()
    }

    override fun onResponse(response: MResponse?) {
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference
        // Deletes the customer's trip node. With no delivery the key becomes the string "null".
        ref.child(activity.delivery?.customerId.toString()).removeValue()
        println("::::::::::::REsponse to end trip" + response?.body)
        // Cache is cleared before the body is inspected, so both branches continue with no
        // delivery or user stored.
        activity.cache?.saveDeliveryStatus("")
        activity.cache?.storeCurrentDelivery(null)
        activity.cache?.storeCurrentUser(null)
        // A body with an "error" key logs out. A null or non-JSON body makes JSONObject throw
        // instead.
        if (JSONObject(response?.body).has("error")) {
            Utils.logout(activity, response)
        } else {
            // The tag value is the channel prefix plus the customer id. For example, customer 42
            // in a test build gives "user_test_42".
            val deliveryChannel = if (BuildConfig.APPLICATION_ID.contains("test")) "user_test_" else "user_"
            App.request.sendNotification(
                "{"
                        + "\"app_id\": \"" + "YOUR_ONESIGNAL_APP_ID" + "\","
                        + "\"contents\": {\"en\": \"english\"}, "
                        + "\"data\": {\"del_status\":\"delivered\", \"driverId\":\"" + activity.delivery?.driverId + "\"},"
                        + "\"filters\": [{\"field\": \"tag\", \"key\": \"delivery_channel\", \"relation\": \"=\", \"value\": \"" + deliveryChannel + "" + activity.delivery?.customerId + "\"}]"
                        + "}",
                DismissLoggingRequestListener()
            )
            activity.runOnUiThread(DismissResponseRunnable(this, response))
        }
    }


    override fun onError(e: Exception?) {
        e?.printStackTrace()
        activity.runOnUiThread(DismissErrorRunnable(this))
    }
}
