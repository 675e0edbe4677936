package alverel.agyei.liz.meyadeliveryapp

import com.mapbox.mapboxsdk.geometry.LatLng

import org.json.JSONArray

import alverel.agyei.liz.meyadeliveryapp.model.Courier
import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

//Reads the couriers from the response and puts a marker on the map at each one's current location
class GetCouriersListener(val activity: MainActivity) :
        RequestListener {
  var dialog: CustomProgressDialog? = null

  /**
   * The body must be a JSON array of courier objects.
   */
  override fun onResponse(response: MResponse?) {
    val array = JSONArray(response?.body)
    for (i in 0 until array.length()) {
      val motorRider = Courier.fromJSON(array.getJSONObject(i).toString())

      // A courier without a current location gets no marker; the rest of the array is still read.
      val geom = motorRider.currentLocation ?: continue
      val pos = LatLng(geom.lat, geom.lng)
      activity.motorRidersPositions?.add(pos)

      // Couriers go in the third argument while the driver slot stays null.
      activity.setCurrentMarkerPositionWithIcon(null, R.mipmap.ic_motorbike_col, motorRider)
    }
    // Markers are placed directly from this callback; only hiding the dialog is sent through
    // runOnUiThread.
    activity.runOnUiThread(GetCouriersResponseRunnable(this))
  }

  override fun onError(e: Exception?) {
    activity.runOnUiThread(GetCouriersErrorRunnable(this))
  }

  /**
   * Keeps the new dialog so the response and error runnables can hide it later.
   */
  override fun onBefore() {
    dialog =
            CustomProgressDialog(activity.context)
          dialog?.show()
  }
}
