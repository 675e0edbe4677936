/*
 * Keeps App.gpsService pointing at the bound BackgroundService: set from its binder on connect,
 * cleared to null on disconnect.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import alverel.agyei.liz.meyadeliveryapp.services.BackgroundService

class GpsServiceConnection : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        val cName = className.className
        // Only a component whose class name ends in BackgroundService is handled; its binder must
        // be a LocationServiceBinder, or the cast throws.
        if (cName.endsWith("BackgroundService")) {

            App.gpsService = (service as BackgroundService.LocationServiceBinder).service
        }
    }

    override fun onServiceDisconnected(className: ComponentName) {
        if (className.className.endsWith("BackgroundService")) {
            App.gpsService = null
        }
    }
}
