/*
 * Handles a driver-list response by turning each array element into a Driver. For each driver with
 * a current location, it records the position and puts a car marker on the map. The progress
 * dialog shown in onBefore is hidden on the UI thread by the response or error runnable.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.Context

import com.mapbox.mapboxsdk.geometry.LatLng

import org.json.JSONArray

import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

/**
 * onBefore keeps the dialog it shows, and the hide runnables read it.
 */
class GetDriversListener(
    private val activity: MainActivity,
    private val context: Context
) :
    RequestListener {
  var dialog: CustomProgressDialog? = null

  override fun onResponse(response: MResponse?) {
    val array = JSONArray(response?.body)
    for (i in 0 until array.length()) {
      val carDriver: Driver = Driver.fromJSON(array.getJSONObject(i).toString())

      // Drivers without a current location are skipped, so there may be fewer positions and
      // markers than array entries.
      val geom = carDriver.currentLocation
      if (geom != null) {
        val pos = LatLng(geom.lat, geom.lng)
        activity.carRidersPositions?.add(pos)
        activity.setCurrentMarkerPositionWithIcon(carDriver, R.drawable.ic_car_delivery_col, null)
      }
    }
    // The dialog is hidden only after every marker has been placed; a body that is not a JSON
    // array throws before this line.
    activity.runOnUiThread(GetDriversResponseRunnable(this))
  }

  override fun onError(e: Exception?) {
    activity.runOnUiThread(GetDriversErrorRunnable(this))
  }

  override fun onBefore() {
    // Built from the context passed in, not from the activity.
    dialog =
            CustomProgressDialog(context)
    dialog?.show()
  }
}
