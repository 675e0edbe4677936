package alverel.agyei.liz.meyadeliveryapp

import com.mapbox.geojson.Point

internal class RouteToCustomerRunnable(val outer: ShowFabRunnable) :
    Runnable {
    override fun run() {
        // The customer id is cached even when no route can be drawn.
        outer.outer.outer.outer.outer.outer.cache?.saveDeliveryCustomer(
            outer.outer.outer.outer.outer.outer.delivery?.customerId
        )
        // Without a known current location, or a delivery without customerLocation, no route is
        // fetched.
        if (outer.outer.outer.outer.outer.outer.currentLocation != null)
            outer.outer.outer.outer.outer.outer.fetchRoute(
                outer.outer.outer.outer.outer.outer.currentLocation!!,
                Point.fromLngLat(
                    outer.outer.outer.outer.outer.outer.delivery?.customerLocation?.lng ?: return,
                    outer.outer.outer.outer.outer.outer.delivery?.customerLocation?.lat ?: return
                ), true
            )
    }
}
