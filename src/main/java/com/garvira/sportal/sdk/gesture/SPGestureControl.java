package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.Context;

import com.garvira.comm.app.SPAppLifecycleHandler;

/**
 * Gesture lock entry points.
 */
public class SPGestureControl {

    private static Context sContext;

    /**
     * Back in the foreground, the lock shows over the screen in front when that screen takes part
     * through the extra "sp_gesture_disable": false asks for the lock, true means it asks itself.
     */
    private static final SPAppLifecycleHandler.OnAppActivateListener AUTO_LOCK =
            new SPAppLifecycleHandler.OnAppActivateListener() {
                @Override
                public void onAppEnterForeround(Activity activity) {
                    if (isEnabled() && !isPopuping() && !activity.isFinishing()
                            && activity.getIntent().hasExtra("sp_gesture_disable")
                            && !activity.getIntent().getBooleanExtra("sp_gesture_disable", false)) {
                        SPGestureHolder.show(activity, false, 10, true, null);
                    }
                }

                @Override
                public void onAppEnterBackground(Context context) {
                }
            };

    /** Keeps the application context for the static calls that take none; starts the auto-lock. */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        sContext = app != null ? app : ctx;
        SPAppLifecycleHandler.addActivateListener(AUTO_LOCK);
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
