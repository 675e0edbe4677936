package alverel.agyei.liz.meyadeliveryapp

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.UIUpdater
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class EndTripListener(val activity: MainActivity) :
        RequestListener {
  var dialog: CustomProgressDialog? = null

  override fun onResponse(response: MResponse?) {
    println("::::::::::::Response to end trip${response?.body}")
    // A body that is not JSON is a failed request.
    val output = try { JSONObject(response?.body) } catch (e: Exception) { return onError(e) }
    // Status, delivery and user are cleared only once the trip has ended ("data"), so a retry
    // keeps them.
    if (output.has("data")) {
      activity.cache?.saveDeliveryStatus("")
      activity.cache?.storeCurrentDelivery(null)
      activity.cache?.storeCurrentUser(null)
    }
    if (output.has("error")) {
      activity.runOnUiThread { dialog?.hide() }
      Utils.logout(activity, response)
    } else {
      var user = "user_"
      // Test builds use a separate prefix, which becomes part of the notification filter value.
      if (activity.packageName.contains("test")) user = "user_test_"
      // The notify runnable takes the prefix set above. The customer is told only of a trip that
      // has ended.
      if (output.has("data")) {
        MainActivity.mUIUpdater = UIUpdater(EndTripNotifyRunnable(this, user))
        MainActivity.mUIUpdater?.startUpdates()
      }
      activity.runOnUiThread(EndTripUiRunnable(this, response))
    }
  }

  override fun onError(e: Exception?) {
    e?.printStackTrace()
    activity.runOnUiThread(EndTripErrorRunnable(this))
  }

  override fun onBefore() {
    dialog =
            CustomProgressDialog(activity.context)
    dialog?.show()
  }
}
