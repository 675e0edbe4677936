/*
 * Runs on the UI thread once a delivery is saved: it posts the customer route to the map view,
 * then shows the user button and wires it to the bottom sheet.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View

internal class ShowFabRunnable(
    val saveDeliveryListener: SaveDeliveryListener
) :
    Runnable {
    override fun run() {
        saveDeliveryListener.activity.mapView?.post(
            RouteToCustomerRunnable(
                this
            )
        )
        saveDeliveryListener.activity.fabUser?.visibility =
            View.VISIBLE
        saveDeliveryListener.activity.fabUser?.setOnClickListener(
            OpenBottomSheetClickListener(
                this
            )
        )
    }
}
