// Stand-in for com.google.zxing.utils.Util of the app's embedded zxing module, which no registry
// here serves; written from its caller (Tools.openApk).
package com.google.zxing.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class Util {

    /** The MIME type of a file path or URI string, from its extension; any type when unknown. */
    public static String getMimeType(String uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        ext = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }
}
