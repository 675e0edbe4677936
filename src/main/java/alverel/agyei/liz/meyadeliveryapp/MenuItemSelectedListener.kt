/*
 * Gives each speed-dial request listener the MainActivity it acts on and a slot for its progress
 * dialog, which starts null.
 */
package alverel.agyei.liz.meyadeliveryapp

import alverel.agyei.liz.meyadeliveryapp.utils.CustomProgressDialog
import alverel.agyei.liz.meyadeliveryapp.utils.Requests.RequestListener

/**
 * A speed-dial item's request: the activity and the progress dialog its reply and error steps
 * (MenuItemResponseListener, MenuItemErrorRunnable) reach.
 */
abstract class MenuItemSelectedListener(val activity: MainActivity) : RequestListener {
    var dialog: CustomProgressDialog? = null
}
