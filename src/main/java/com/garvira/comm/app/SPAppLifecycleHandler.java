package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts started activities to tell when the app comes to the foreground or goes to the
 * background, and remembers the activity in front. Registered by SPApplication.
 */
public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface OnAppActivateListener {
        void onAppEnterForeround(Activity activity);

        void onAppEnterBackground(Context context);
    }

    private static final CopyOnWriteArrayList<OnAppActivateListener> listeners = new CopyOnWriteArrayList<>();
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private int started = 0;
    private boolean changingConfig = false;

    public static void addActivateListener(OnAppActivateListener l) {
        if (l != null) listeners.addIfAbsent(l);
    }

    public static void removeActivateListener(OnAppActivateListener l) {
        if (l != null) listeners.remove(l);
    }

    /** The activity most recently started or resumed, or null. */
    public static Activity currentActivity() {
        return current.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        current = new WeakReference<>(activity);
        if (started++ == 0 && !changingConfig) {
            for (OnAppActivateListener l : listeners) {
                l.onAppEnterForeround(activity);
            }
        }
        changingConfig = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfig = activity.isChangingConfigurations();
        if (started > 0 && --started == 0 && !changingConfig) {
            Context ctx = activity.getApplicationContext();
            for (OnAppActivateListener l : listeners) {
                l.onAppEnterBackground(ctx);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (current.get() == activity) current = new WeakReference<>(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
