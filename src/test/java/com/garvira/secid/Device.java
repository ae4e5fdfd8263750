package com.garvira.secid;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.util.Base64;

import com.garvira.comm.utils.SPSystemUtil;

import org.robolectric.RuntimeEnvironment;

/** What a device's installer does for the tests: installs the package with a signing certificate. */
public final class Device {

    private Device() {
    }

    /** Installs this package signed with the release certificate (its public part, as the project holds it). */
    public static void installRelease() {
        install(Base64.decode(SPSystemUtil.RELEASE_CERT, Base64.DEFAULT));
    }

    public static void install(byte[] certificate) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
    }
}
