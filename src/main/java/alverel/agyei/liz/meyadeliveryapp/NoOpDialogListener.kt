/*
 * Ignores the click; fills the second listener slot of createGIFDialog.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener

internal object NoOpDialogListener : FancyGifDialogListener {
    override fun OnClick() {

    }
}
