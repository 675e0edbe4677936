/*
 * Ignores the click; fills the end-trip dialog's second listener slot.
 */
package alverel.agyei.liz.meyadeliveryapp

import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener

object NoOpEndTripDialogListener : FancyGifDialogListener {
    override fun OnClick() {

    }
}
