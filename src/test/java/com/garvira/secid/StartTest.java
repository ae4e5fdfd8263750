/*
 * Checks the launcher screen's two outcomes at start. On first run with a release-signed package
 * it goes on to the login screen and finishes. With a package signed by other bytes and consent
 * already stored, it shows the tamper alert and starts nothing.
 */
package com.garvira.secid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunGoesOnToTheLoginScreen() {
        Device.installRelease();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Posted work must run before the started activity can be read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The launcher also finishes itself as it hands over.
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void aPackageSignedOtherwiseIsRefused() {
        // Three arbitrary bytes give the package a signature that differs from the release one.
        Device.install(new byte[]{1, 2, 3});
        // consent given earlier, so HomeActivity gets as far as its tamper check
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_choseInfo", 0).edit()
                .putString("standard_launchInfo", "1").putString("standard_choseInfo", "1").commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("APP已被篡改,请从官方渠道下载程序!", message.getText().toString());
        // A refusal means no next screen is started at all.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }
}
