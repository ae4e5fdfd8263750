/*
 * Checks that six taps on the login screen's version label share one merged log through a chooser,
 * and that with nothing logged no share starts and a toast is shown instead. The test application
 * sets up external storage as a phone has it before the app starts. setUp clears FileProvider's
 * cached roots so the provider resolves this test's temporary directories. The shared file is
 * expected to hold the vpncore.log text followed by the app's own log, in that order.
 */
package com.garvira.secid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.secid.Device;
import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.activity.LoginActivity;
import com.pribevel.common.base.log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogShareTest.PhoneStorage.class)
public class LogShareTest {

    /** The app with a phone's storage layout: its external files (and the logs beside them) under
     *  <storage>/Android/data/<package>/, where Robolectric would put them elsewhere. */
    public static class PhoneStorage extends TokenApplication {
        @Override
        public void onCreate() {
            // These paths are set before super.onCreate() so that anything the app derives from
            // external storage during start-up already sees them.
            Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.resolve("Android/data/com.garvira.secid/files"));
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Without clearing the static cache, the provider would map URIs to directories of an
        // earlier test, which no longer exist.
        UpdateTest.forgetFileProviderRoots();
    }

    private static void tap(LoginActivity a, int times) {
        for (int i = 0; i < times; i++) Device.click(a, R.id.version);
    }

    @Test
    public void sixTapsOnTheVersionShareTheMergedLog() throws Exception {
        LoginActivity login = Device.firstStart();
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // a phone that has been up a while
        SPFileUtil.writeFile(log.logDir + "/vpncore.log", "vpn core line\n".getBytes(StandardCharsets.UTF_8));
        // Captured after the core log is written and before any tap; the assertion below expects
        // the shared file to be exactly the core log followed by this text.
        String appLog = new String(SPFileUtil.readFile(log.javaLogPath), StandardCharsets.UTF_8);
        tap(login, 5);
        // Five taps are one short of the threshold, so nothing may be started yet.
        assertNull(shadowOf(login).getNextStartedActivity());
        tap(login, 1);
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed out as a content URI of the app's provider rather than as a path; its
        // last segment is the file name inside the log directory.
        assertEquals("com.garvira.secid.fileProvider", uri.getAuthority());
        String name = uri.getLastPathSegment();
        assertTrue(name, name.startsWith("id-standard-log-") && name.endsWith(".txt"));
        String shared = new String(SPFileUtil.readFile(log.logDir + "/" + name), StandardCharsets.UTF_8);
        assertEquals("vpn core line\n" + appLog, shared);

        // nothing logged: no file to share
        SPFileUtil.writeFile(log.logDir + "/vpncore.log", new byte[0]);
        // With both sources emptied there is nothing to merge, so a fresh run of six taps must
        // start nothing and only show the toast checked below.
        SPFileUtil.writeFile(log.javaLogPath, new byte[0]);
        tap(login, 6);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("日志文件不存在", ShadowToast.getTextOfLatestToast());
    }
}
