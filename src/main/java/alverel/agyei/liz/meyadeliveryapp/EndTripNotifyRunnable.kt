package alverel.agyei.liz.meyadeliveryapp

import kotlin.jvm.internal.Ref

/**
 * The prefix is read from the holder when this runs, not when it is built.
 */
class EndTripNotifyRunnable(private val listener: EndTripListener, val user: Ref.ObjectRef<String>) : Runnable {
  override fun run() {
    println("**********inupdate")
    // The tag filter targets the customer, e.g. prefix "user_" with customerId 42 gives "user_42",
    // or "user_test_42" in test builds.
    App.request.sendNotification(
            "{" +
                    "\"app_id\": \"YOUR_ONESIGNAL_APP_ID\"," +
                    "\"contents\": {\"en\": \"english\"}, " +
                    "\"data\": {\"del_status\":\"delivered\", \"driverId\":\"${listener.activity.delivery?.driverId}\" }," +
                    "\"filters\": [{\"field\": \"tag\", " +
                    "\"key\": \"delivery_channel\", " +
                    "\"relation\": \"=\", " +
                    "\"value\": \"${user.element}${listener.activity.delivery?.customerId}\"}]" +
                    "}", EndTripNotificationListener()
    )
  }
}
