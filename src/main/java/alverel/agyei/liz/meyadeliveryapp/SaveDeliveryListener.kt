/*
 * Handles the server's reply to saving an accepted delivery. The returned delivery replaces the
 * activity's, the status becomes package_delivery_accepted, ShowFabRunnable runs on the UI thread,
 * and the delivery id is written to the database under the customer id. Failures go to the
 * MakeDeliveryListener that created this listener.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.utils.Cache
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

internal class SaveDeliveryListener(
    val makeDeliveryListener: MakeDeliveryListener
) : RequestListener {
    /**
     * The activity is reached through the chain of listeners on each access rather than stored.
     */
    val activity get() = makeDeliveryListener.listener.clickListener.activity

    override fun onBefore() {


    }

    override fun onResponse(response: MResponse?) {
        println(":::::::delivery saved " + response?.body)
        // The server's copy is read first: a body without "data" is a failed request, and nothing
        // is saved.
        val saved = try {
            Delivery.fromJSON(JSONObject(response?.body).getJSONObject("data").toString())
        } catch (e: Exception) {
            return onError(e)
        }
        Cache.getInstance(activity.context)
            .saveDeliveryStatus("package_delivery_accepted")

        // The server's delivery replaces the local one, so the id written below is the server's.
        activity.delivery = saved
        activity.cache?.storeCurrentDelivery(activity.delivery)

        activity.runOnUiThread(
            ShowFabRunnable(
                this
            )
        )
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference
        // The root is read once only to time the write; the snapshot itself isn't used.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ref.child(activity.delivery?.customerId.toString()).setValue(
                    activity.delivery?.id!!
                )

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun onError(e: java.lang.Exception?) {
        makeDeliveryListener.onError(e)

    }
}
