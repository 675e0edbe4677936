/*
 * Runnable that turns the OneSignal push notification subscription back on.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.onesignal.OneSignal

internal object EnableSubscriptionRunnable : Runnable {
    override fun run() {
        OneSignal.setSubscription(true)
    }
}
