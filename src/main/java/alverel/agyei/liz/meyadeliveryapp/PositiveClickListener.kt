/*
 * Handles the driver accepting a delivery request: it stops the alert sound, removes the driver's
 * entry under ongoing in Firebase, closes the dialog and all notifications, then asks the server
 * to set the statuses accepted and onway for this driver and user, with AcceptedRequestListener
 * taking the next step.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.app.NotificationManager
import android.content.Context
import android.view.View
import com.google.firebase.database.FirebaseDatabase
import alverel.agyei.liz.meyadeliveryapp.services.MyNotificationExtenderService
import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class PositiveClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        Utils.stopBeep()
        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference.child("ongoing")
        myRef.child(activity.cache?.driver?.id).removeValue()
        println(":::::::::::in dialog")
        activity.dialog?.dismiss()
        // Set before the notifications are cancelled and the status request is sent.
        MyNotificationExtenderService.isAccepted = true
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        App.request.updateDriverStatus("accepted",
                activity.cache?.driver?.id,
                "onway",
                activity.cache?.user?.id,
                AcceptedRequestListener(this))
    }
}
