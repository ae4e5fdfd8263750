package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.Context;

/**
 * Gesture lock entry points.
 */
public class SPGestureControl {

    private static Context sContext;

    /** Keeps the application context for the static calls that take none. */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        sContext = app != null ? app : ctx;
    }

    /** True when a gesture pattern has been set. */
    public static boolean isEnabled() {
        return sContext != null && SPGestureData.hasPattern(sContext);
    }

    public static boolean isPopuping() {
        return SPGestureHolder.isPopuping();
    }

    public static void closePopup() {
        SPGestureHolder.close();
    }

    public static void stopVerify() {
        SPGestureHolder.close();
    }

    /** Lets the user draw a new pattern twice. */
    public static void configGesture(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        init(activity);
        SPGestureHolder.show(activity, true, 0, true, null);
    }

    /**
     * Asks for the pattern over the activity, or lets the user create one if none is set.
     * mode 1 = verify (the only mode used); maxTries wrong patterns close the lock and leave the
     * screen it guards; cancelable shows a cancel action, which also leaves that screen. cb gets
     * the SPGestureHolder RET_* result.
     */
    public static void startVerify(Activity activity, int mode, int maxTries, boolean cancelable,
                                   SPGestureHolder.OnSPGestureCallback cb) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        init(activity);
        SPGestureHolder.show(activity, !isEnabled(), maxTries, cancelable, cb);
    }
}
