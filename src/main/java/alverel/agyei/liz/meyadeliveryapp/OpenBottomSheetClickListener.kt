package alverel.agyei.liz.meyadeliveryapp

import android.view.View

internal class OpenBottomSheetClickListener(val outer: ShowFabRunnable) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Clicks before a delivery exists do nothing. The bottom sheet gets the current user and
        // delivery.
        if (outer.outer.outer.outer.outer.outer.delivery != null)

            outer.outer.outer.outer.outer.outer.openBottomSheetDialog(
                v!!,
                outer.outer.outer.outer.outer.outer.user,
                outer.outer.outer.outer.outer.outer.delivery!!

            )

    }
}
