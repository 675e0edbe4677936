/*
 * Dismisses the dialog whose button was clicked by cancelling it.
 */
package alverel.agyei.liz.meyadeliveryapp

import android.content.DialogInterface

object BuildAlertNoGpsClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, id: Int) {
    dialog.cancel()
  }
}
