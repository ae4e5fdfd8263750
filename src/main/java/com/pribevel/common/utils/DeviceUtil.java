package com.pribevel.common.utils;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceUtil {

    /**
     * On Android P and later, marks the hidden-API warning as already shown so the system does
     * not pop its dialog. Does nothing where the platform lacks the field.
     */
    public static void closeAndroidPWarningDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method current = cls.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Object thread = current.invoke(null);
            Field shown = cls.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(thread, true);
        } catch (Throwable ignored) {
        }
    }
}
