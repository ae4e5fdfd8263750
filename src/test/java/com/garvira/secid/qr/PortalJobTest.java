/*
 * Checks, under Robolectric, that the home screen's portal tab opens each app the gateway offers
 * with a one-time code that the gateway can redeem. An installed app gets the code as an intent
 * extra. A web app gets its URL with a code query parameter. An app the user no longer holds
 * brings up an alert. Each test starts its own Gateway and stops it afterwards, and tap finds a
 * grid tile by its title rather than by its position.
 */
package com.garvira.secid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvira.secid.Device;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class PortalJobTest {
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** J16: the portal tab opens the installed app with a code, or the app's URL with ?code=; a revoked app gives its message. */
    @Test
    public void portalAppsOpenWithAnAuthCode() {
        // the mail app is installed on this phone, with a launcher activity
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        // Installs the mail package and registers a launcher resolution for MAIN/LAUNCHER limited
        // to that package, so a launch of that package can resolve to com.example.mail.Main, as
        // asserted below.
        shadowOf(Device.app().getPackageManager()).installPackage(mail);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.mail";
        launcher.activityInfo.name = "com.example.mail.Main";
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail"), launcher);

        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        // The portal section must already be visible after login before its tab is clicked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_protal).getVisibility());
        Device.click(home, R.id.tab_app_protal);
        GridView grid = home.findViewById(R.id.apps_gridview);
        // The gateway offers this user two apps, the installed mail app and the web office app,
        // and both are tapped below.
        assertEquals(2, grid.getCount());
        // Icon bitmaps arrive asynchronously, so the test waits until both entries have one before
        // it taps.
        Device.waitFor("icons", () -> home.app_portal_list.get(0).icon_bitmap != null && home.app_portal_list.get(1).icon_bitmap != null);

        tap(grid, "企业邮箱");
        // The launch follows the click asynchronously, so the test polls with peek and then
        // consumes the start with getNextStartedActivity, which leaves the next wait to see only a
        // later start.
        Device.waitFor("mail app", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.mail.Main", started.getComponent().getClassName());
        // Redeeming the extra returns the user and app id, which shows the code was issued for
        // this user and this app.
        assertEquals("alice mailapp", gateway.redeemAuthCode(started.getStringExtra("secid_authcode")));

        tap(grid, "办公系统");
        Device.waitFor("browser", () -> shadowOf(home).peekNextStartedActivity() != null);
        Uri url = shadowOf(home).getNextStartedActivity().getData();
        // The web app has no local package, so its URL opens with the code appended as the code
        // query parameter.
        assertTrue(url.toString().startsWith("https://127.0.0.1/oa/sso?code="));
        assertEquals("alice oa", gateway.redeemAuthCode(url.getQueryParameter("code")));

        // Narrowing the user's grants to the office app alone turns the next mail tap into a
        // refusal, whose alert text must equal the message for that error code.
        gateway.grantApps("alice", "oa");
        tap(grid, "企业邮箱");
        Device.waitFor("refusal", () -> Device.latestAlert() != null);
        assertEquals(ErrorBox.getError(0x0100043B),
                ((TextView) Device.latestAlert().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Builds each tile's view from the adapter, compares its app name text with title and clicks
     * the first match. A missing title fails the test instead of silently doing nothing.
     */
    private static void tap(GridView grid, String title) {
        for (int i = 0; i < grid.getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) tile.findViewById(R.id.app_name)).getText().toString())) {
                grid.performItemClick(tile, i, 0);
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }
}
