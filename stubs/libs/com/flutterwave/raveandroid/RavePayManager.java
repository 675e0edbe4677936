// Stand-in for Flutterwave Rave's RavePayManager (billing stand-in): the payment details are
// ignored and initialize() opens RavePayActivity, which always answers cancelled.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

/**
 * Every setter here ignores its argument and returns this, and initialize starts RavePayActivity
 * with no payment details. Rave's own builder keeps these values and passes them to its payment
 * screen.
 */
public class RavePayManager {
    private final Activity activity;

    public RavePayManager(Activity activity) {
        this.activity = activity;
    }

    public RavePayManager setAmount(double amount) { return this; }

    public RavePayManager setCountry(String country) { return this; }

    public RavePayManager setCurrency(String currency) { return this; }

    public RavePayManager setEmail(String email) { return this; }

    public RavePayManager setfName(String fName) { return this; }

    public RavePayManager setlName(String lName) { return this; }

    public RavePayManager setNarration(String narration) { return this; }

    public RavePayManager setPublicKey(String publicKey) { return this; }

    public RavePayManager setEncryptionKey(String encryptionKey) { return this; }

    public RavePayManager setTxRef(String txRef) { return this; }

    public RavePayManager acceptAccountPayments(boolean accept) { return this; }

    public RavePayManager acceptCardPayments(boolean accept) { return this; }

    public RavePayManager acceptMpesaPayments(boolean accept) { return this; }

    public RavePayManager acceptAchPayments(boolean accept) { return this; }

    public RavePayManager acceptGHMobileMoneyPayments(boolean accept) { return this; }

    public RavePayManager onStagingEnv(boolean staging) { return this; }

    public RavePayManager allowSaveCardFeature(boolean allow) { return this; }

    public RavePayManager isPreAuth(boolean preAuth) { return this; }

    public void initialize() {
        activity.startActivityForResult(new Intent(activity, RavePayActivity.class), RaveConstants.RAVE_REQUEST_CODE);
    }
}
