package com.google.zxing.client.android;

/**
 * The QR scanner under the name HomeActivity starts. The zxing-android-embedded activity reads the
 * SCAN intent and returns the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
