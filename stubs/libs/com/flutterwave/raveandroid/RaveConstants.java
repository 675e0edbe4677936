// Stand-in for Flutterwave Rave's RaveConstants (billing stand-in, see RavePayActivity).
package com.flutterwave.raveandroid;

public final class RaveConstants {
    public static final int RAVE_REQUEST_CODE = 4100;

    private RaveConstants() {}
}
