package alverel.agyei.liz.meyadeliveryapp

import android.view.View

internal class ShowFabRunnable(
    val outer: SaveDeliveryListener
) :
    Runnable {
    /**
     * Posting to mapView defers route drawing until the map view processes its queue.
     */
    override fun run() {
        outer.outer.outer.outer.outer.mapView?.post(
            RouteToCustomerRunnable(
                this
            )
        )
        outer.outer.outer.outer.outer.fabUser?.visibility =
            View.VISIBLE
        outer.outer.outer.outer.outer.fabUser?.setOnClickListener(
            OpenBottomSheetClickListener(
                this
            )
        )
    }
}
