/*
 * Path pieces joined as SOFTWARE_DOWNLOAD_DIR + SECTOKEN_VERSION_XML to form the version file URL.
 */
package com.garvira.secid.utils;

public class Constants {
    public static final String SECTOKEN_VERSION_XML = "secid-version.xml";
    public static final String SOFTWARE_DOWNLOAD_DIR = "/download/mobile/software/";
}
