/*
 * Request listener that only logs: onBefore does nothing, errors print their stack trace, and each
 * response body is printed on its own line after arrows.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

internal class LoggingRequestListener : RequestListener {
    override fun onBefore() {
    }

    override fun onError(exception: Exception?) {
        exception?.printStackTrace()
    }

    override fun onResponse(response: MResponse?) {
        println(">>>>>>${response?.body}")
    }
}
