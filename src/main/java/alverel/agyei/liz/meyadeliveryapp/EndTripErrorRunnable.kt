/*
 * On the UI thread, hides the end-trip progress dialog if one was shown, then shows a one-button
 * error dialog.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Utils

class EndTripErrorRunnable(val listener: EndTripListener) : Runnable {
  override fun run() {
    listener.dialog?.hide()
    Utils.createStandardOneButtonDialog(
            listener.activity, "ERROR",
            "There was an error updating trip status. Please try again", "OK"
    )
  }
}
