/*
 * Handles the reply to a menu request. It prints the body and logs the user out when the JSON has
 * an "error" key, and ignores any other reply.
 */
package alverel.agyei.liz.meyadeliveryapp

import org.json.JSONObject

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class MenuItemResponseListener(private val listener: MenuItemSelectedListener) : RequestListener {

  override fun onBefore() {
  }

  override fun onResponse(response: MResponse?) {
    print(":::::::" + response?.body)
    val output = JSONObject(response?.body)
    if (output.has("error")) {
      Utils.logout(listener.activity, response)
    }
  }

  override fun onError(e: Exception?) {
    e?.printStackTrace()
  }
}
