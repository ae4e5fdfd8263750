/*
 * Checks XMLParser.getUpdateInfo on a complete update document and on a truncated one. Each child
 * of update fills the ServerVersionInfo field of the same name with its text as it stands, so
 * updateMessage stays Base64 here.
 */
package com.garvira.secid.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garvira.secid.model.ServerVersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMLParserTest {

    @Test
    public void readsTheFieldsTheUpdateDialogUses() {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><versionCode>279</versionCode>"
                + "<isUpdate>1</isUpdate><updateMessage>5L+u5aSN</updateMessage>"
                + "<downloadURL>https://127.0.0.1:8443/a.apk</downloadURL>"
                + "<package_name_gateway>com.garvira.secid</package_name_gateway></update>";
        ServerVersionInfo info = XMLParser.getUpdateInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(279, info.getVersionCode());
        assertEquals(1, info.getIsUpdate());
        assertEquals("5L+u5aSN", info.getUpdateMessage());
        assertEquals("https://127.0.0.1:8443/a.apk", info.getDownloadURL());
        assertEquals("com.garvira.secid", info.package_name_gateway);

        // A stream that ends inside versionCode must still give an object, with versionCode 0 and
        // downloadURL an empty string rather than null.
        ServerVersionInfo broken = XMLParser.getUpdateInfo(new ByteArrayInputStream("<update><versionCode>x".getBytes()));
        assertEquals(0, broken.getVersionCode());
        assertEquals("", broken.getDownloadURL());
    }
}
