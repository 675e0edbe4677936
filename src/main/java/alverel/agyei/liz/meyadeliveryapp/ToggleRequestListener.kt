/*
 * Request callbacks that only log: the response body is printed, errors print their stack trace,
 * and nothing in the app's state changes.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

class ToggleRequestListener() : RequestListener {
    override fun onBefore() {


        println(":::::::::::in dialog")

    }

    override fun onResponse(response: MResponse?) {
        println(":::::::::>>>>" + response?.body)

    }

    override fun onError(e: java.lang.Exception?) {
        e?.printStackTrace()
    }
}
