package com.garvira.comm.app;

/**
 * The OEM name of this build; SPApplication reads and sets the same value.
 */
public class SPOEM {
    private static volatile String oemName = "";

    public static String oemName() {
        return oemName;
    }

    public static void setOEMName(String name) {
        oemName = name == null ? "" : name;
    }

    public static boolean isOEM_dongao() {
        return "dongao".equals(oemName);
    }

    public static boolean isOEM_gxcz() {
        return "gxcz".equals(oemName);
    }
}
