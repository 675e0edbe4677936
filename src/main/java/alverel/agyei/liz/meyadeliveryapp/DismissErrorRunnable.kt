/*
 * Hides the listener's progress dialog and shows a one-button error dialog asking the user to
 * retry the trip status update.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.Utils

internal class DismissErrorRunnable(val listener: DismissRequestListener) : Runnable {
    override fun run() {
        listener.dialog?.hide()
        Utils.createStandardOneButtonDialog(listener.activity, "ERROR",
                "There was an error updating trip status. Please try again",
                "OK")
    }

}
