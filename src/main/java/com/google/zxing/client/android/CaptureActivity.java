package com.google.zxing.client.android;

import android.content.Intent;

/**
 * The QR scanner under the name HomeActivity starts. The zxing-android-embedded activity reads the
 * SCAN intent and returns the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {

    /** A scan the user cancels answers RESULT_CANCELED with an intent, which the callers read as a failed scan. */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent(getIntent().getAction()));
        super.onBackPressed();
    }
}
