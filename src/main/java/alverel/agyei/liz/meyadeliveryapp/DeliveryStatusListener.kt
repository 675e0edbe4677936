/*
 * Watches a database node for the delivery's customer. While the snapshot has a child named by the
 * customer id, that child is read once and passed to DriverLocationListener. Once the child is
 * gone and the cache still holds a current delivery, the activity updates its UI as it would for a
 * package_delivered push notification.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Intent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import alverel.agyei.liz.meyadeliveryapp.model.Delivery

class DeliveryStatusListener(
    val activity: MainActivity,
    val delivery: Delivery?,
    val reference: DatabaseReference
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        println("in data change")

        if (dataSnapshot.hasChild(delivery?.customerId)) {

            reference.child(delivery?.customerId).addListenerForSingleValueEvent(
                DriverLocationListener(
                    this
                )
            )
        } else {

            println("in rrrrr>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            // With no current delivery cached, a missing child changes nothing.
            if (activity.cache?.currentDelivery != null) {
                val intent = Intent()
                intent.putExtra("status", "package_delivered")
                activity.updateUserUIAfterPushNotification(intent)
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

}
