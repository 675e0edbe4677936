/*
 * Reads a driver's location from a one-time snapshot and shows it on the activity's map, then asks
 * the activity for a route from that position. The snapshot is mapped to Location, and the
 * previous driver marker is removed before the new one is added, so only one is kept. The route
 * request is posted to the map view and goes to the recipient once isPickedUp is set, otherwise to
 * the customer.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import alverel.agyei.liz.meyadeliveryapp.model.Location
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

internal class DriverLocationListener(val statusListener: DeliveryStatusListener) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // Any exception here, such as a snapshot that can't be mapped to Location or a null
        // context, is printed and the update is dropped.
        try {
            val location = dataSnapshot?.getValue(Location::class.java)
            // A snapshot without a value gives null, and the map is left as it was.
            if (location != null) {
                val driverLatLng = LatLng(location.lat, location.lng)
                val markerViewOptions =
                    MarkerViewOptions()
                        .icon(
                            IconFactory.getInstance(statusListener.activity)
                                .fromBitmap(
                                    Utils.getBitmapFromVectorDrawable(
                                        statusListener.activity.context!!,
                                        R.drawable.ic_map_marker
                                    )
                                )
                        )
                        .position(driverLatLng)

                // The old marker is removed first, since otherwise each update would leave another
                // marker on the map.
                if (statusListener.activity.driverMarker != null) {
                    statusListener.activity.mapboxMap?.removeMarker(
                        statusListener.activity.driverMarker!!
                    )
                }
                statusListener.activity.driverMarker = statusListener.activity.mapboxMap?.addMarker(markerViewOptions)
                statusListener.activity.mapView?.post {
                    // Point.fromLngLat takes longitude first, the reverse of LatLng's order.
                    val driverPosition = Point.fromLngLat(
                        driverLatLng.longitude,
                        driverLatLng.latitude
                    )
                    // Route to the recipient once picked up, otherwise to the customer
                    if (statusListener.activity.isPickedUp) {
                        // Once picked up, the route goes to the recipient. A delivery without a
                        // recipient location gets no route.
                        val destination = statusListener.delivery?.let {
                            Point.fromLngLat(
                                it.recipientLocation?.lng ?: return@post, it.recipientLocation?.lat ?: return@post
                            )
                        }
                        statusListener.activity.fetchRoute(driverPosition, destination!!)
                    } else {
                        val destination = statusListener.delivery?.let {
                            // The customer branch keeps the same rule: a missing customerLocation
                            // lng or lat skips the route.
                            Point.fromLngLat(
                                it.customerLocation?.lng ?: return@post, it.customerLocation?.lat ?: return@post
                            )
                        }
                        statusListener.activity.fetchRoute(driverPosition, destination!!)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCancelled(databaseError: DatabaseError?) {}

}
