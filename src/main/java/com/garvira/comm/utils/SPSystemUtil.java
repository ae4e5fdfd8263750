package com.garvira.comm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.util.Arrays;

public class SPSystemUtil {

    /** DER of the release signing certificate (public part only), Base64. */
    public static final String RELEASE_CERT =
            "MIIDEzCCAfugAwIBAgIIcV3wK6V7nd4wDQYJKoZIhvcNAQELBQAwNzELMAkGA1UEBhMCQ04xEDAOBgNVBAoTB0dh"
            + "cnZpcmExFjAUBgNVBAMTDVNlY0lEIFJlbGVhc2UwIBcNMjYxMjE3MjMwOTMxWhgPMjEyNjExMjMyMzA5MzFaMDcx"
            + "CzAJBgNVBAYTAkNOMRAwDgYDVQQKEwdHYXJ2aXJhMRYwFAYDVQQDEw1TZWNJRCBSZWxlYXNlMIIBIjANBgkqhkiG"
            + "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtIaLr+qpxDZsrOHY8AzOMtQj92oQ+7Zb0jC9iBkrmKxRfJL/I1bnGxH/AHsV"
            + "U9HQ9MIgbuf3rfvM3Okf9kI8FPoGaFb2dVa5wfVRLmv4v051cCYKb71lUWE6FtLV2539/MSVFb9j43F15lf5yQQ/"
            + "k6/BQWUYzS4wmhLc9fyO0pMWYvvpt5RrBNddrrUvd0RC8WrPFy8Ohn2ZlINjGZ6z+usXId314lV1BqqckTTN3dSe"
            + "NzfCPYOn66TVevrlhG2tcvI1rQ61qDc7WvrPYhYMGTn6r3TrHz2zV1ju6yT64pFhFeXJegJVC+SqVBP9H4Gr+tMw"
            + "VStjSrtiLDF1G8nvwwIDAQABoyEwHzAdBgNVHQ4EFgQU2TL4btZwnXspAXGwqZLaUR5KzgUwDQYJKoZIhvcNAQEL"
            + "BQADggEBAGXMKc5Z79+3lzccEf8RhBAgk7eC0xj8Xn0S7HIMqgTitz+/03dISO9IQ9QWDyH9LuH7BJL5D0Lcn0/L"
            + "OnWJ8NNiWkNf6J0HaDdktDPyPpjbHI+PLzLvRYAndD8VMITLLChVUbBvli0t8mmB5qyxbgQt/kStkLj4KXXtfr3Z"
            + "isaZ5NjbgDiZvfTnC2egdfDVjJw7F+8THS3YCOurstMdixlhjY3JcWrMU5LQk/sdKUMxrp1DnhZfwJHeBuBKIRYg"
            + "xeguwnRToJnP2MLERFV8aOCcq4NqN+N7suAwtbYjkShZCSHzgqJ55XhpMpvfC128v5+94JwRdmMtsWjGBvq7wLw=";

    /**
     * Tamper check: true only when the installed package is signed by the release certificate
     * and by no other.
     */
    @SuppressWarnings("deprecation")
    public static boolean isLegendsecSignature(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            if (sigs == null || sigs.length == 0) return false;
            byte[] release = Base64.decode(RELEASE_CERT, Base64.DEFAULT);
            for (Signature s : sigs) {
                if (s == null || !Arrays.equals(release, s.toByteArray())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
