/*
 * Round-trips a string of letters, digits and punctuation through PassSecurety.Encrypt and
 * Decrypt: the encoded form must differ from the input and decode back to it exactly.
 */
package com.garvira.secid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassSecuretyTest {

    @Test
    public void encryptHidesTheTextAndDecryptGivesItBack() {
        String plain = "abcXYZ012~!@#)(*&,./;'<>?:[]";
        String encoded = PassSecurety.Encrypt(plain);
        assertNotEquals(plain, encoded);
        assertEquals(plain, PassSecurety.Decrypt(encoded));
    }
}
