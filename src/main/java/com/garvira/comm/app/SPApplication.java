package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;

import java.util.Locale;

/**
 * Base application: keeps the application context, the OEM name and the UI locale, and tracks
 * activities for SPAppLifecycleHandler.
 */
public class SPApplication extends Application {
    private static Context appContext;
    private static volatile Locale locale;

    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        appContext = ctx != null ? ctx : this;
        registerActivityLifecycleCallbacks(new SPAppLifecycleHandler());
    }

    public static Context appContext() {
        return appContext;
    }

    public static String oemName() {
        return SPOEM.oemName();
    }

    public static void setOEMName(String name) {
        SPOEM.setOEMName(name);
    }

    public static void setLocale(Locale l) {
        locale = l;
    }

    /** True when the app's locale (the default one until setLocale) is English. */
    public static boolean isLocale_En() {
        Locale l = locale != null ? locale : Locale.getDefault();
        return "en".equals(l.getLanguage());
    }
}
