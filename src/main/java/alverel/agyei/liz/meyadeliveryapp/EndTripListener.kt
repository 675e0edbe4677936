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
    // Status, delivery and user are cleared before the body is checked, so both branches lose
    // them.
    activity.cache?.saveDeliveryStatus("")
    activity.cache?.storeCurrentDelivery(null)
    activity.cache?.storeCurrentUser(null)
    val output = JSONObject(response?.body)
    if (output.has("error")) {
      Utils.logout(activity, response)
    } else {
      val user = Ref.ObjectRef<String>()
      user.element = "user_"
      // Test builds use a separate prefix, which becomes part of the notification filter value.
      if (activity.packageName.contains("test")) user.element = "user_test_"
      // The notify runnable holds this same holder, so it sees the prefix set above.
      MainActivity.mUIUpdater = UIUpdater(EndTripNotifyRunnable(this, user))        
      MainActivity.mUIUpdater?.startUpdates()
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
