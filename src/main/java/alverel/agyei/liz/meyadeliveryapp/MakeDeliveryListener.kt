/*
 * Second step after a driver accepts a request: once the push to the customer succeeds, the
 * delivery gets the driver and vehicle ids and is saved, and any error goes back to
 * AcceptedRequestListener, which shows the request dialog again.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

class MakeDeliveryListener(val listener: AcceptedRequestListener): RequestListener {

    override fun onResponse(response: MResponse?) {
        println(":::::::push success response" + response?.body.toString())
        // Ids come from cache.driver, even when fullDriver was used for the push.
        listener.clickListener.activity.delivery?.vehicleId = listener.clickListener.activity.cache?.driver?.vehicle?.id
        listener.clickListener.activity.delivery?.driverId = listener.clickListener.activity.cache?.driver?.id
        App.request.makeDelivery(listener.clickListener.activity.delivery?.toJSON(),
                SaveDeliveryListener(this))
    }

    override fun onError(e: Exception?) {
        listener.onError(e)
    }

    override fun onBefore() {
    }
}
