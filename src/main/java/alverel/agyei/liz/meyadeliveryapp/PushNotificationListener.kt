/*
 * Request callback that only logs: the response body on success, the stack trace on error, and
 * nothing in onBefore.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

class PushNotificationListener : RequestListener {
    override fun onBefore() {
    }

    override fun onResponse(response: MResponse?) {
        println("::::::::>>>>>>${response?.body}")
    }

    override fun onError(e: Exception?) {
        e?.printStackTrace()
    }

}
