/*
 * Runs from the map view's queue after a delivery is restored: it saves the customer id to the
 * cache and, when a target exists, fetches a route from the driver's position to it.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.mapbox.geojson.Point

/**
 * toPoint comes from RestoreDriverStatusRunnable and is null when the delivery status gives no
 * route target.
 */
class RouteRunnable(private val restoreDriverStatusRunnable: RestoreDriverStatusRunnable,
                    private val toPoint: Point?) : Runnable {

    override fun run() {
        restoreDriverStatusRunnable.activity.cache?.saveDeliveryCustomer(restoreDriverStatusRunnable.delivery?.customerId)
        // With a known current location the route is fetched at once; a known location with a null
        // toPoint does nothing more.
        if (restoreDriverStatusRunnable.activity.currentLocation != null && toPoint != null) {
            restoreDriverStatusRunnable.activity.fetchRoute(
                    restoreDriverStatusRunnable.activity.currentLocation!!, toPoint, true)
        } else if (restoreDriverStatusRunnable.activity.currentLocation == null) {
            // Without a live location, the driver's cached position is stored as currentLocation
            // first; a missing coordinate throws, is printed, and no route is fetched.
            try {
                restoreDriverStatusRunnable.activity.currentLocation = Point.fromLngLat(
                        restoreDriverStatusRunnable.activity.cache?.driver?.currentLocation?.lng!!,
                        restoreDriverStatusRunnable.activity.cache?.driver?.currentLocation?.lat!!)
                if (toPoint != null) {
                    restoreDriverStatusRunnable.activity.fetchRoute(
                            restoreDriverStatusRunnable.activity.currentLocation!!, toPoint, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
