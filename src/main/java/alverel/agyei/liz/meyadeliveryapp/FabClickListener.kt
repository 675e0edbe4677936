/*
 * A click opens MainActivity's bottom sheet with the user and delivery kept by
 * RestoreDriverStatusRunnable; a null view throws.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.view.View

class FabClickListener(private val restoreDriverStatusRunnable: RestoreDriverStatusRunnable) : View.OnClickListener {

    override fun onClick(v: View?) {
        restoreDriverStatusRunnable.activity.openBottomSheetDialog(v!!, restoreDriverStatusRunnable.user,
                restoreDriverStatusRunnable.delivery)
    }
}
