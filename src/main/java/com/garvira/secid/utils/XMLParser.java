/*
 * Parses the update-check XML into a ServerVersionInfo by stepping through pull-parser events and
 * acting only on start tags. The root at depth 1 must be update. Recognised children at depth 2
 * fill fields on info, and deeper elements and unknown names are skipped. Any parse or number
 * error leaves the loop through the catch and yields a fresh default object, so callers never get
 * a half-filled result.
 */
package com.garvira.secid.utils;

import android.util.Xml;

import com.garvira.secid.model.ServerVersionInfo;
import com.pribevel.common.base.log;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class XMLParser {

    /**
     * Reads secid-version.xml: an &lt;update&gt; root whose child elements are versionCode,
     * isUpdate, updateMessage, downloadURL and package_name_gateway. Missing elements keep the
     * defaults; malformed input gives a default ServerVersionInfo. The stream is not closed.
     */
    public static ServerVersionInfo getUpdateInfo(InputStream in) {
        ServerVersionInfo info = new ServerVersionInfo();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Depth 1 is the root tag, so a document with another root is abandoned before any
                // of its children are read.
                if (parser.getDepth() == 1) {
                    if (!"update".equals(name)) {
                        log.e("version xml root is %s", name);
                        return new ServerVersionInfo();
                    }
                } else if (parser.getDepth() == 2) {
                    if ("versionCode".equals(name)) {
                        // nextText returns the element's text and moves to its end tag; text that
                        // is not an integer throws NumberFormatException, which the catch below
                        // turns into a default result.
                        info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
                    } else if ("isUpdate".equals(name)) {
                        info.setIsUpdate(Integer.parseInt(parser.nextText().trim()));
                    } else if ("updateMessage".equals(name)) {
                        info.setUpdateMessage(parser.nextText().trim());
                    } else if ("downloadURL".equals(name)) {
                        info.setDownloadURL(parser.nextText().trim());
                    } else if ("package_name_gateway".equals(name)) {
                        info.package_name_gateway = parser.nextText().trim();
                    }
                }
            }
        } catch (Exception e) {
            log.e("parse version xml error: %s", e.toString());
            return new ServerVersionInfo();
        }
        return info;
    }
}
