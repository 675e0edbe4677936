/*
 * Applies an end-trip response on the UI thread. When the body has "data", it clears the stored
 * customer and the accepted flag, hides the user and navigation buttons, the dialog and the route,
 * then recentres the map. Otherwise it hides the dialog and shows an error.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View

import com.mapbox.mapboxsdk.geometry.LatLng

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class EndTripUiRunnable(val listener: EndTripListener, val response: MResponse?) : Runnable {
  override fun run() {
    val activity = listener.activity
    val output = JSONObject(response?.body)
    if (output.has("data")) {
      activity.cache?.saveDeliveryCustomer(null)
      MyNotificationExtenderService.isAccepted = false
      activity.fabUser?.visibility = View.GONE
      activity.startNavigationBtn?.visibility = View.GONE
      listener.dialog?.hide()
      activity.mapRoute?.removeRoute()
      // The camera moves only if a current location is known; otherwise the map stays where it is.
      activity.mapView?.post {
        val location = activity.currentLocation
        if (location != null) {
          activity.animateCamera(LatLng(location.latitude(), location.longitude()))
        }
      }
    } else {
      listener.dialog?.hide()
      Utils.createStandardOneButtonDialog(
          activity, "ERROR",
          "There was an error updating trip status. Please try again", "OK"
      )
    }
  }
}
