/*
 * Receives the reply to the end-trip customer notification and only prints the body or stack
 * trace, with no setup before the request.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

class EndTripNotificationListener : RequestListener {
  override fun onResponse(response: MResponse?) {
    print(":::::::" + response?.body)
  }

  override fun onError(e: Exception?) {
    e?.printStackTrace()
  }

  override fun onBefore() {
  }
}
