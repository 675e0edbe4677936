/*
 * Handles a broadcast that carries a driver profile. onReceive reads the Driver extra, gives it
 * the id of the driver already in the Cache, and stores it as the full profile. It then starts
 * MainActivity with the same extras.
 */
package alverel.agyei.liz.meyadeliveryapp.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import alverel.agyei.liz.meyadeliveryapp.MainActivity
import alverel.agyei.liz.meyadeliveryapp.model.Driver
import alverel.agyei.liz.meyadeliveryapp.utils.Cache

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, receivedIntent: Intent?) {

        println("::::::::: receiveee" + receivedIntent?.extras?. get("user"))

        val driverProfile = receivedIntent?.extras?. get("driver") as Driver
        driverProfile.id = Cache.getInstance(context).driver.id
        Cache.getInstance(context).storeFullDriverProfile(driverProfile)

        val intent = Intent(context, MainActivity::class.java).apply {
            // A receiver has no task of its own, so starting an activity from its context needs
            // FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtras(receivedIntent?.extras)
        context?.startActivity(intent)

    }
}
