package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.MResponse
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

/**
 * Runs after the "onway" status update and pushes the delivery, with driver details, to the
 * customer.
 */
class AcceptedRequestListener(val clickListener: PositiveClickListener) :
    RequestListener {
    override fun onBefore() {
        println(":::::::::::in dialog")
    }

    override fun onResponse(response: MResponse?) {
        println(":::::::::>>>>${clickListener.activity.cache?.driver}")
        try {
            val driver: Driver
            // A driver without a vehicle registration number is replaced by fullDriver. A null
            // here throws, and the catch shows the request again with no push sent.
            if(clickListener.activity.cache?.driver?.vehicle?.registeredNumber.isNullOrEmpty()) {
                println("Driver Full ${clickListener.activity.cache?.fullDriver!!}")
                driver = clickListener.activity.cache?.fullDriver!!
            }
            else{
                println("Driver NN ${clickListener.activity.cache?.driver!!}")
                driver = clickListener.activity.cache?.driver!!
            }
            println("Driver Det $driver")
            // Builds with "test" in the application id use a separate tag prefix, so test pushes
            // reach only test customers.
            val channel = if (BuildConfig.APPLICATION_ID.contains("test")) {
                "user_test_"
            } else {
                "user_"
            }
            // The tag value is the prefix plus the customer id, e.g. "user_" and 42 give
            // "user_42".
            App.request.sendNotification("""{"app_id": "YOUR_ONESIGNAL_APP_ID","contents": {"en": "english"}, "data": ${clickListener.activity.delivery?.toJSON(driver)},"filters": [{"field": "tag", "key": "delivery_channel", "relation": "=", "value": "$channel${clickListener.activity.delivery?.customerId}"}]}""",
                    MakeDeliveryListener(this))
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * A failed step of the accept shows the request again, so the driver can answer it once more.
     */
    override fun onError(e: Exception?) {
        e?.printStackTrace()
        clickListener.activity.runOnUiThread { clickListener.activity.dialog?.show() }
    }

}
