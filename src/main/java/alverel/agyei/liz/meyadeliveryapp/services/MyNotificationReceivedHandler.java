/*
 * Implements OneSignal's notification-received callback with an empty body, so receipt triggers no
 * action here.
 */
package alverel.agyei.liz.meyadeliveryapp.services;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    @Override
    public void notificationReceived(OSNotification notification) {
    }
}
