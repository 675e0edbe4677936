// Stand-in for FancyGifDialog's button listener (the dialog itself is the app's JUtils.createGIFDialog).
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {
    void OnClick();
}
