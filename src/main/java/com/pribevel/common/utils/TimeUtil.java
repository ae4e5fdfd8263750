package com.pribevel.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /** Now as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentTimeSSS() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** Now as a file-name-safe stamp, "yyyyMMdd_HHmmss". */
    public static String getCurrentTimeFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
