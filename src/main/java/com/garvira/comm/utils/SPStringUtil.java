package com.garvira.comm.utils;

public class SPStringUtil {

    /** s, or "" for null. */
    public static String opt(String s) {
        return s == null ? "" : s;
    }

    /** The integer in s (trimmed), or 0 for null, empty or invalid text. */
    public static int parseInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
