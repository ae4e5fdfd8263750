package com.garvira;

import com.pribevel.common.base.log;

/**
 * SDK-side log calls, written through the app's own log.
 */
public class PLog {

    public static void i(String format, Object... args) {
        log.i(format, args);
    }

    public static void e(String format, Object... args) {
        log.e(format, args);
    }
}
