/*
 * Holds permission name strings as constants so code can refer to them by field rather than by
 * literal.
 */
package com.garvira.secid;

public final class Manifest {
    public static final class permission {
        public static final String SPSecIDProvider = "com.garvira.secid.SPSecIDProvider";
        public static final String SECID = "com.garvira.secid.permission.SECID";
        public static final String SPAppReceiver = "com.garvira.secid.permission.SPAppReceiver";
    }
}
