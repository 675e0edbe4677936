/*
 * Shows a trip-status error after a failed menu request, first hiding that listener's progress
 * dialog if one is set.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class MenuItemErrorRunnable(val listener: MenuItemSelectedListener) : Runnable {
  override fun run() {
    listener.dialog?.hide()
    Utils.createStandardOneButtonDialog(
            listener.activity, "ERROR",
            "There was an error updating trip status. Please try again", "OK"
    )
  }
}
