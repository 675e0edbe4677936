/*
 * A single shared, stateless MaterialDialog button callback that closes whichever dialog was
 * clicked, no matter which button it is attached to.
 */
package alverel.agyei.liz.meyadeliveryapp.utils

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Dismisses the dialog on click.
 */

object DismissDialogCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
