/*
 * Stores the delivery's customer id in the cache, then routes from the activity's current location
 * to the customer's location, passing true as fetchRoute's third argument.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.mapbox.geojson.Point

internal class RouteToCustomerRunnable(val showFabRunnable: ShowFabRunnable) :
    Runnable {
    override fun run() {
        val activity = showFabRunnable.saveDeliveryListener.activity
        activity.cache?.saveDeliveryCustomer(
            activity.delivery?.customerId
        )
        // Without a known current location, or a delivery without customerLocation, no route is
        // fetched.
        if (activity.currentLocation != null)
            // The elvis returns leave run before fetchRoute is called, so the customer id is still
            // saved even when no route is fetched.
            activity.fetchRoute(
                activity.currentLocation!!,
                Point.fromLngLat(
                    activity.delivery?.customerLocation?.lng ?: return,
                    activity.delivery?.customerLocation?.lat ?: return
                ), true
            )
    }
}
