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
    val outer: MakeDeliveryListener
) : RequestListener {

    override fun onBefore() {


    }

    override fun onResponse(response: MResponse?) {
        println(":::::::delivery saved " + response?.body)
        // The status is saved before the body is parsed. A body without "data" throws after the
        // status is already set.
        Cache.getInstance(outer.outer.outer.outer.context)
            .saveDeliveryStatus("package_delivery_accepted")

        // Replaces the delivery with the server's copy, whose id is written to Firebase below.
        outer.outer.outer.outer.delivery =
            Delivery.fromJSON(JSONObject(response?.body).getJSONObject("data").toString())
        outer.outer.outer.outer.cache?.storeCurrentDelivery(outer.outer.outer.outer.delivery)

        outer.outer.outer.outer.runOnUiThread(
            ShowFabRunnable(
                this
            )
        )
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference
        // The root snapshot goes unused. The read only triggers writing customerId → delivery id,
        // the node DeliveryStatusListener checks and DismissRequestListener removes.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                ref.child(outer.outer.outer.outer.delivery?.customerId.toString()).setValue(
                    outer.outer.outer.outer.delivery?.id!!
                )

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun onError(e: java.lang.Exception?) {


    }
}
