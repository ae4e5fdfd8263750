/*
 * Answers fingerprint capability queries through one shared FingerprintIdentify object, built from
 * the application context on first use and reused by every later query. Only the hardware check
 * adds gates of its own, an API level and a root check, before it asks that object.
 */
package com.pribevel.common.utils;

import android.content.Context;
import android.os.Build;

import com.garvira.comm.utils.SPDeviceUtil;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

public class BiometricUtil {

    private static FingerprintIdentify fingerprintIdentify;

    public static FingerprintIdentify getFingerprintInstance(Context context) {
        if (fingerprintIdentify != null) {
            return fingerprintIdentify;
        }
        fingerprintIdentify = new FingerprintIdentify(context.getApplicationContext());
        return fingerprintIdentify;
    }

    /**
     * Below API 23 (M), or on a rooted device, this returns false without ever creating the shared
     * object.
     */
    public static boolean isHardwareEnable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (SPDeviceUtil.isRooted()) {
            return false;
        }
        return BiometricUtil.getFingerprintInstance(context).isHardwareEnable();
    }

    public static boolean isFingerprintEnable(Context context) {
        return BiometricUtil.getFingerprintInstance(context).isFingerprintEnable();
    }

    public static boolean isRegisteredFingerprint(Context context) {
        return BiometricUtil.getFingerprintInstance(context).isRegisteredFingerprint();
    }

}
