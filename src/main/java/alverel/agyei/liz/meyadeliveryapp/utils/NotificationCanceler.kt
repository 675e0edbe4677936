package alverel.agyei.liz.meyadeliveryapp.utils

import android.app.NotificationManager
import kotlin.jvm.internal.Ref

class NotificationCanceler(private val notificationManager: Ref.ObjectRef<NotificationManager>, private val notificationId: Ref.IntRef) : Runnable {

    // cancel the notification
    override fun run() {
        // Both refs are read only when run, so later changes to them take effect.
        notificationManager.element.cancel(notificationId.element)
    }
}
