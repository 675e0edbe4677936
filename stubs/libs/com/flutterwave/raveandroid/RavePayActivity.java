// Stand-in for Flutterwave Rave's payment screen (billing stand-in, not rebuilt): it takes no
// payment and at once answers RESULT_CANCELLED, never success.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RavePayActivity extends Activity {
    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_ERROR = 222;
    public static final int RESULT_CANCELLED = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELLED, new Intent());
        finish();
    }
}
