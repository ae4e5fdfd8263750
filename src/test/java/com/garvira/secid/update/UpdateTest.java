/*
 * Exercises the app-update path against a local gateway and Tools.updateConfirm on its own. The
 * first test logs in, publishes a newer version, recreates HomeActivity, runs the
 * CheckUpdateService that the creation started, and waits for its ServerVersionInfo sticky event.
 * It then confirms the update dialog and expects an install intent for the downloaded APK, served
 * through the FileProvider. The second test checks which versions are offered at all and that a
 * forced update has no later button and cannot be cancelled. Each test clears FileProvider's root
 * cache first, and a started gateway is stopped after the test.
 */
package com.garvira.secid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.secid.Device;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.model.ServerVersionInfo;
import com.garvira.secid.service.CheckUpdateService;
import com.garvira.secid.utils.Tools;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Gateway gateway;

    /** FileProvider keeps the roots it read in a static cache, but each test has new directories. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    @After
    public void stop() {
        // JUnit makes a new instance for each test, so this is null in tests that start no
        // gateway.
        if (gateway != null) gateway.stop();
    }

    @Test
    public void aNewerVersionIsOfferedAfterTheSplashAndInstalled() throws Exception {
        // Port 0 lets the gateway choose any free port.
        gateway = Gateway.start(0);
        Device.login(Device.firstStart(), gateway, "alice", "Alice@2024").finish();
        // Mode 2 is an optional update, so the dialog keeps its later button; 279 is the code the
        // second test expects to be offered while 278 is refused.
        gateway.publishVersion(279, 2, "修复了若干问题");
        // the launcher starts the app again; the update check it starts ends within the 1 s splash
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create();
        Intent service = null;
        // Drains every started service and keeps the last CheckUpdateService intent; other
        // services the app starts are skipped.
        for (Intent i; (i = shadowOf(Device.app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(CheckUpdateService.class.getName())) service = i;
        }
        // the system runs the service beside the activity (the main looper is not idled here)
        CheckUpdateService s = Robolectric.buildService(CheckUpdateService.class, service).get();
        // Robolectric does not run started services by itself, so onCreate and onStartCommand are
        // called directly to make the check run now.
        s.onCreate();
        s.onStartCommand(service, 0, 1);
        // Polls every 20 ms for up to 20 s of real time, because the result arrives as a sticky
        // EventBus event while this thread sleeps; the activity is resumed only once the event
        // exists.
        for (long end = System.currentTimeMillis() + 20000; EventBus.getDefault().getStickyEvent(ServerVersionInfo.class) == null; ) {
            assertTrue("version check", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        HomeActivity home = c.start().postCreate(null).resume().visible().get();

        AlertDialog d = Device.latestAlert();
        // The gateway sends the note Base64-encoded, so an exact match means the dialog shows the
        // decoded text.
        assertEquals("修复了若干问题", shadowOf(d).getMessage().toString());
        assertEquals("稍后更新", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Device.press(d, DialogInterface.BUTTON_POSITIVE);
        // Pressing update is expected to replace the dialog with a download progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent[] install = {null};
        // The download finishes in the background, so the test waits for the installer activity;
        // the one-element array lets the lambda hand the intent out.
        Device.waitFor("installer", () -> (install[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.garvira.secid.fileProvider", install[0].getData().getAuthority());
        // The installer reads the APK through the content URI, so the read grant flag must be set.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = SPFileUtil.readFile(home.getExternalFilesDir(null) + "/secid.apk");
        // An APK is a zip archive, and a zip starts with the bytes PK; only that signature of the
        // downloaded file is checked.
        assertEquals("PK", new String(apk, 0, 2, "ISO-8859-1"));
        // The progress dialog must be gone once the installer has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds an update with a fixed Base64 message; mode uses the gateway's isUpdate meaning, 1
     * forced and 2 optional.
     */
    private static ServerVersionInfo version(int code, int mode, String pkg) {
        ServerVersionInfo v = new ServerVersionInfo();
        v.setVersionCode(code);
        v.setIsUpdate(mode);
        v.setUpdateMessage(Base64.encodeToString("新版本".getBytes(), Base64.NO_WRAP));
        v.package_name_gateway = pkg;
        return v;
    }

    @Test
    public void onlyANewerVersionOfThisAppIsOfferedAndAForcedOneHasNoLater() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Neither a code of 278 nor the newer 279 under another package name may be offered, so
        // both calls return false and no dialog appears.
        assertFalse(Tools.updateConfirm(a, version(278, 2, "com.garvira.secid"), null));
        assertFalse(Tools.updateConfirm(a, version(279, 2, "com.other.app"), null));
        // Idling the main looper runs anything posted, so a dialog shown late would still be found
        // here.
        ShadowLooper.idleMainLooper();
        assertNull(Device.latestAlert());

        // An empty package name is accepted here, unlike a different one above; mode 1 makes this
        // a forced update.
        assertTrue(Tools.updateConfirm(a, version(279, 1, ""), null));
        ShadowLooper.idleMainLooper();
        AlertDialog d = Device.latestAlert();
        assertEquals("立即更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A forced update hides the negative button and makes the dialog uncancellable, so the
        // user cannot put it off.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
    }
}
