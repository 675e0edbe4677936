/*
 * When the activity holds a delivery, a click opens its bottom sheet with the clicked view, user
 * and delivery; otherwise the click does nothing.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View

internal class OpenBottomSheetClickListener(val showFabRunnable: ShowFabRunnable) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = showFabRunnable.saveDeliveryListener.activity
        if (activity.delivery != null)

            activity.openBottomSheetDialog(
                v!!,
                activity.user,
                activity.delivery!!

            )

    }
}
