/*
 * Applies a dismiss reply on the UI. It first clears the cached delivery customer and hides the
 * user button, whatever the reply says. If the body has "data", it hides the navigation button and
 * progress dialog, removes the drawn route and recentres the camera. Otherwise it hides the dialog
 * and shows an error dialog.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View

import com.mapbox.mapboxsdk.geometry.LatLng

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

internal class DismissResponseRunnable(val listener: DismissRequestListener, val response: MResponse?) : Runnable {
    override fun run() {
        listener.activity.cache?.saveDeliveryCustomer(null)
        listener.activity.fabUser?.visibility = View.GONE
        if (JSONObject(response?.body).has("data")) {

            listener.activity.startNavigationBtn?.visibility = View.GONE

            listener.dialog?.hide()

            listener.activity.mapRoute?.removeRoute()

            // The camera move is queued on the map view and runs only when both coordinates of the
            // current location are known, so the !! below does not throw.
            listener.activity.mapView?.post {
                if (listener.activity.currentLocation?.latitude() != null && listener.activity.currentLocation?.longitude() != null) {
                    val lat = listener.activity.currentLocation?.latitude()?.toDouble()
                    val lng = listener.activity.currentLocation?.longitude()?.toDouble()
                    listener.activity.animateCamera(LatLng(lat!!, lng!!))
                }
            }


        } else {
            listener.dialog?.hide()
            Utils.createStandardOneButtonDialog(listener.activity, "ERROR",
                    "There was an error updating trip status. Please try again",
                    "OK")
        }
    }
}
