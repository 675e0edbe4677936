/*
 * Request listener that only logs: onBefore does nothing, errors print their stack trace, and a
 * response prints its body after colons with no trailing newline.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

class DismissLoggingRequestListener : RequestListener {
    override fun onBefore() {
    }

    override fun onError(exception: Exception?) {
        exception?.printStackTrace()
    }

    override fun onResponse(response: MResponse?) {
        print(":::::::${response?.body}")
    }

}
