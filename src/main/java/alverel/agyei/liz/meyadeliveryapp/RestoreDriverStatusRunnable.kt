/*
 * Restores a driver's ongoing delivery on the main screen: it puts the delivery and user back on
 * the activity, picks a route target from the cached status, posts route drawing to the map view
 * and shows the user button.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View
import com.mapbox.geojson.Point
import alverel.agyei.liz.meyadeliveryapp.model.Delivery
import alverel.agyei.liz.meyadeliveryapp.model.User

class RestoreDriverStatusRunnable(val activity: MainActivity,
                                  val delivery: Delivery?,
                                  val user: User?) : Runnable {

    override fun run() {
        activity.delivery = delivery
        activity.user = user
        var toPoint: Point? = null
        // package_delivery_accepted routes to the customer and package_picked_up to the recipient;
        // any other status leaves toPoint null, so no route is drawn. A missing coordinate throws.
        if(activity.cache?.deliveryStatus == "package_delivery_accepted"){
            toPoint = Point.fromLngLat(delivery?.customerLocation?.lng!!,
                    delivery.customerLocation?.lat!!)
        } else if(activity.cache?.deliveryStatus == "package_picked_up"){
            toPoint = Point.fromLngLat(delivery?.recipientLocation?.lng!!,
                    delivery.recipientLocation?.lat!!)
        }
        activity.mapView?.post(RouteRunnable(this, toPoint))
        activity.fabUser?.visibility = View.VISIBLE
        activity.fabUser?.setOnClickListener(FabClickListener(this))
    }
}
