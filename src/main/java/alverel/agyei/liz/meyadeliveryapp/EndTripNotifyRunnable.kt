/*
 * Builds a JSON notification body saying the delivery was delivered, carrying the driver id, and
 * sends it with a listener that only logs the reply.
 */
package alverel.agyei.liz.meyadeliveryapp

class EndTripNotifyRunnable(private val listener: EndTripListener, val user: String) : Runnable {
  override fun run() {
    println("**********inupdate")
    // Only devices whose delivery_channel tag equals the prefix plus customer id are targeted,
    // e.g. prefix user_ and customer 42 gives user_42.
    App.request.sendNotification(
            "{" +
                    "\"app_id\": \"YOUR_ONESIGNAL_APP_ID\"," +
                    "\"contents\": {\"en\": \"english\"}, " +
                    "\"data\": {\"del_status\":\"delivered\", \"driverId\":\"${listener.activity.delivery?.driverId}\" }," +
                    "\"filters\": [{\"field\": \"tag\", " +
                    "\"key\": \"delivery_channel\", " +
                    "\"relation\": \"=\", " +
                    "\"value\": \"${user}${listener.activity.delivery?.customerId}\"}]" +
                    "}", EndTripNotificationListener()
    )
  }
}
