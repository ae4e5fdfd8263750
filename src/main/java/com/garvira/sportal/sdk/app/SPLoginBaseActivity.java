package com.garvira.sportal.sdk.app;

import android.app.Activity;

import com.garvira.sportal.sdk.gesture.SPGestureControl;

public class SPLoginBaseActivity extends Activity {

    /**
     * One-time SDK set-up; safe to call again and before super.onCreate, since only the
     * application context is used.
     */
    public static void initSecurePortal(Activity activity) {
        if (activity != null) {
            SPGestureControl.init(activity);
        }
    }
}
