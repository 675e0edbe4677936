/*
 * Wraps cancelling one notification, fixed by its id at construction, in a Runnable, so the cancel
 * waits until something calls run.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import android.app.NotificationManager

class NotificationCanceler(private val notificationManager: NotificationManager, private val notificationId: Int) : Runnable {

    // cancel the notification
    override fun run() {
        notificationManager.cancel(notificationId)
    }
}
