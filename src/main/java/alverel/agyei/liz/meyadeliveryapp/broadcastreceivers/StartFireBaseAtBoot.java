/*
 * Declares a broadcast receiver whose onReceive is empty, so each broadcast it gets is ignored.
 */
package alverel.agyei.liz.meyadeliveryapp.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartFireBaseAtBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
