package alverel.agyei.liz.meyadeliveryapp

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.UIUpdater
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class EndTripListener(val activity: MainActivity, val dialog: Ref.ObjectRef<CustomProgressDialog?>) :
        RequestListener {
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
      activity.runOnUiThread { dialog.element?.hide() }
      Utils.logout(activity, response)
    } else {
      val user = Ref.ObjectRef<String>()
      user.element = "user_"
      // Test builds use a separate prefix, which becomes part of the notification filter value.
      if (activity.packageName.contains("test")) user.element = "user_test_"
      // The notify runnable holds this same holder, so it sees the prefix set above. The customer
      // is told only of a trip that has ended.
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
    dialog.element =
            CustomProgressDialog(activity.context)
    dialog.element?.show()
  }
}
