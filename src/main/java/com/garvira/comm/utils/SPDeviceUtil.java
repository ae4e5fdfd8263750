package com.garvira.comm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garvira.sportal.secid.SPSecID;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SPDeviceUtil {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    /** True when an su binary or Superuser.apk is found, or the build is signed with test-keys. */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String p : SU_PATHS) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    /** The IMEI where the platform and permissions allow it, else "". */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    /** The device id the server knows for this install (kept in preferences; never null). */
    public static String getDevID_Lagged(Context ctx) {
        return SPSecID.devid(ctx);
    }

    /** Device facts: devid, model, os_version, imei. */
    public static Map<String, String> getDeviceInfo(Context ctx) {
        Map<String, String> info = new HashMap<>();
        info.put("devid", SPSecID.devid(ctx));
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("imei", getIMEI(ctx));
        return info;
    }
}
