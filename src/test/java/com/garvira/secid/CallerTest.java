/*
 * Drives HomeActivity the way another installed app does: it starts the activity with a command
 * extra and its package name, answers any dialog, then reads the result code and extras. untilExit
 * runs commands whose handling ends by exiting the process, and result() then reads the result
 * that the kept HomeActivity set before exiting. Each test logs a user in on its own gateway. Then
 * it checks the command's result and, where one is made, the gateway's record of the token, code
 * or approval.
 */
package com.garvira.secid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.activity.SdkAppBindListActivity;
import com.garvira.secid.model.AppBind;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDExtAppInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.Gateway;

/** J27: another app starts HomeActivity for a result with secid_requset_cmd and the SDK extras. */
@RunWith(RobolectricTestRunner.class)
public class CallerTest {
    /**
     * Package of the calling app, installed in setUp with a label so the dialogs can name it.
     */
    private static final String CALLER = "com.example.mail";
    private Gateway gateway;
    /**
     * Set before setup runs, so result() can read this activity even after untilExit caught the
     * exit.
     */
    private HomeActivity called;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
        // The label installed here shows up in the dialog titles, e.g. "是否允许 企业邮箱 获取动态口令？".
        PackageInfo p = new PackageInfo(); // the calling app, installed on the phone
        p.packageName = CALLER;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = CALLER;
        p.applicationInfo.nonLocalizedLabel = "企业邮箱";
        shadowOf(Device.app().getPackageManager()).installPackage(p);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static Intent caller(String cmd) {
        return new Intent(Device.app(), HomeActivity.class).putExtra("secid_requset_cmd", cmd).putExtra("package_name", CALLER);
    }

    /** Starts HomeActivity for a result as the calling app does (kept in called, also when the start ends the process). */
    private HomeActivity call(Intent intent) {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent);
        called = c.get();
        // Must come between get() and setup(), so the calling package is set before the lifecycle
        // that setup drives begins.
        shadowOf(called).setCallingPackage(intent.getStringExtra("package_name")); // Android names the caller
        c.setup();
        return called;
    }

    private Bundle result(int code) {
        // Each answer finishes the activity. The result code is checked apart from secid_errcode,
        // because refusals still come back as RESULT_OK with errcode -1.
        assertTrue(called.isFinishing());
        assertEquals(code, shadowOf(called).getResultCode());
        return shadowOf(called).getResultIntent().getExtras();
    }

    /** The app ends its process after answering some requests; here System.exit becomes an exception. */
    private static void untilExit(Runnable userActs) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so the rest of the test and the reset in finally keep
        // working. Only checkExit throws, which turns System.exit into an exception here.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            userActs.run();
            // The condition is never true. The loop keeps running the main looper until the exit
            // throws or the 20 s limit fails the test.
            Device.waitFor("System.exit", () -> false);
        } catch (SecurityException e) {
            // Only a normal exit with status 0 counts as a finished answer.
            assertEquals("exit 0", e.getMessage());
            return;
        } finally {
            System.setSecurityManager(before);
        }
        fail();
    }

    private static AlertDialog shown() {
        Device.waitFor("a dialog", () -> Device.latestAlert() != null);
        return Device.latestAlert();
    }

    /**
     * Custom dialogs put their text in R.id.dialog_title, and stock alerts put it in
     * android.R.id.message.
     */
    private static String message(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void generateToken() throws Exception {
        // A second gateway, so the same user name exists as two accounts that differ only by port.
        Gateway other = Gateway.start(0);
        try {
            HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
            home.gotoLoginView(true); // add a second account named alice on another gateway
            LoginActivity add = Device.next(home);
            Device.login(add, other, "alice", "Alice@2024");

            untilExit(() -> { // two accounts match: the user picks the one on the first gateway
                call(caller("generate_token").putExtra("secid_username", "alice"));
                AlertDialog choice = shown();
                // The account is picked only after the start-up refresh is done, so the refresh
                // does not run while the choice is being made.
                Device.waitFor("start-up refresh", () -> called.renewToken_working.isEmpty());
                ListView list = choice.getListView();
                assertEquals(2, list.getCount());
                // Each item ends with ":port". The item that ends with the first gateway's port is
                // clicked, whichever position it holds.
                int i = list.getItemAtPosition(0).toString().endsWith(":" + gateway.port()) ? 0 : 1;
                list.performItemClick(list.getChildAt(i), i, i);
                Device.press(choice, DialogInterface.BUTTON_NEUTRAL);
            });
            Bundle r = result(Activity.RESULT_OK);
            assertEquals(0, r.getInt("secid_errcode"));
            assertEquals("alice", r.getString("secid_username"));
            assertTrue(gateway.verifyOtp("alice", r.getString("totp_token")));

            // Without secid_username the active account is used, and the first request from this
            // app asks the user for consent.
            untilExit(() -> { // the active account, after the user allows it
                call(caller("generate_token"));
                AlertDialog ask = shown();
                assertEquals("是否允许 企业邮箱 获取动态口令？", message(ask, R.id.dialog_title));
                Device.press(ask, DialogInterface.BUTTON_POSITIVE);
            });
            r = result(Activity.RESULT_OK);
            assertTrue(gateway.verifyOtp("alice", r.getString("totp_token")));
            assertTrue(r.getInt("totp_expires") > 0);

            // With secid_popup "0" and the app already allowed, no dialog appears and the token
            // comes back at once.
            untilExit(() -> call(caller("generate_token").putExtra("secid_popup", "0")));
            assertTrue(gateway.verifyOtp("alice", result(Activity.RESULT_OK).getString("totp_token")));

            // A one-element array, because the lambda cannot assign a local variable.
            String[] asked = {null};
            untilExit(() -> { // an app the user has not allowed yet is asked about, though it wants no dialog
                // The consent question is asked even with secid_popup "0", because this package
                // has not been allowed yet. Pressing the negative button answers errcode -1 while
                // still using RESULT_OK.
                call(caller("generate_token").putExtra("secid_popup", "0").putExtra("package_name", "com.example.notes"));
                AlertDialog ask = shown();
                asked[0] = message(ask, R.id.dialog_title);
                Device.press(ask, DialogInterface.BUTTON_NEGATIVE);
            });
            assertTrue(String.valueOf(asked[0]).endsWith("获取动态口令？"));
            assertEquals(-1, result(Activity.RESULT_OK).getInt("secid_errcode"));

            SdkAppBindListActivity binds = Device.start(new Intent(Device.app(), SdkAppBindListActivity.class));
            ListView bound = binds.findViewById(R.id.bind_listview);
            Device.waitFor("bound apps", () -> bound.getAdapter() != null);
            // Only the allowed caller is listed, once, although it was answered three times. The
            // refused package is not there.
            assertEquals(1, bound.getAdapter().getCount());
            assertEquals(CALLER, ((AppBind) bound.getAdapter().getItem(0)).package_name);
        } finally {
            other.stop();
        }
    }

    @Test
    public void authorizeApp() {
        Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        String qr = gateway.raiseQr("web");
        // authorize_app is not run under untilExit. The test waits for the activity to finish and
        // does not expect a process exit.
        call(caller("authorize_app").putExtra("secid_app_qrcode", qr));
        AlertDialog ask = shown();
        assertEquals("是否接受企业邮箱的授权请求？", message(ask, R.id.dialog_title));
        Device.press(ask, DialogInterface.BUTTON_POSITIVE);
        Device.waitFor("answer", called::isFinishing);
        assertEquals(0, result(Activity.RESULT_OK).getInt("secid_errcode"));
        // The session id is the text after "sid=" in the QR payload, and the gateway records the
        // approval under that id.
        assertEquals("approved alice", gateway.result(qr.substring(qr.indexOf("sid=") + 4)));
    }

    @Test
    public void getAuthcode() throws Exception {
        Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        String[] asked = {null};
        untilExit(() -> { // the first time, the user allows the app; later requests are answered at once
            // secid_app_pkgname names the package that the code is for. It is looked up in the
            // portal list to find the app id, so the redeemed code reads "alice mailapp".
            call(caller("get_authcode").putExtra("secid_app_pkgname", CALLER));
            AlertDialog ask = shown();
            asked[0] = message(ask, android.R.id.message);
            Device.press(ask, DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("是否授权程序获取认证码?", asked[0]);
        Bundle r = result(Activity.RESULT_OK);
        assertEquals(0, r.getInt("secid_errcode"));
        assertEquals(600, r.getInt("secid_authcode_ttl"));
        assertEquals("alice mailapp", gateway.redeemAuthCode(r.getString("secid_authcode")));

        // After consent no dialog is shown. A JSON array of packages gets one entry per package,
        // with authCode on success and errCode and errMsg on failure.
        untilExit(() -> call(caller("get_authcode").putExtra("secid_app_pkgname", "[\"" + CALLER + "\",\"com.other\"]")));
        JSONArray codes = new JSONArray(result(Activity.RESULT_OK).getString("secid_authcode_jsonarray"));
        assertEquals("alice mailapp", gateway.redeemAuthCode(codes.getJSONObject(0).getString("authCode")));
        assertEquals(-1, codes.getJSONObject(1).getInt("errCode"));
        assertEquals("获取AuthCode失败,管理端未授包名com.other给用户，请联系管理员", codes.getJSONObject(1).getString("errMsg"));

        // A single unknown package fails at once with errcode -1. Its message differs by one word
        // from the array entry's, so each path is checked by its own text.
        untilExit(() -> call(caller("get_authcode").putExtra("secid_app_pkgname", "com.other")));
        r = result(Activity.RESULT_OK);
        assertEquals(-1, r.getInt("secid_errcode"));
        assertEquals("获取AuthCode失败,管理端未授应用com.other给用户，请联系管理员", r.getString("secid_errmsg"));

        untilExit(() -> {
            // An empty package name shows an error dialog first, and closing it still answers
            // errcode -1.
            call(caller("get_authcode").putExtra("secid_app_pkgname", ""));
            AlertDialog empty = shown();
            assertEquals("传入的包名为空,请检查调用代码是否正确!", message(empty, android.R.id.message));
            Device.press(empty, DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals(-1, result(Activity.RESULT_OK).getInt("secid_errcode"));
    }

    @Test
    public void getAppIdMatchesPackagesOfThePortalList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        // getAppId is private, so it is called through reflection.
        Method getAppId = HomeActivity.class.getDeclaredMethod("getAppId", String.class);
        getAppId.setAccessible(true);
        // Without a portal list, every lookup gives "".
        assertEquals("", getAppId.invoke(home, CALLER)); // no list yet
        home.app_portal_list = new ArrayList<>();
        for (String[] a : new String[][]{{"oa", ""}, {"mailapp", CALLER}}) {
            SPSecIDExtAppInfo app = new SPSecIDExtAppInfo();
            app.appid = a[0];
            app.pkgname = a[1];
            home.app_portal_list.add(app);
        }
        assertEquals("mailapp", getAppId.invoke(home, CALLER));
        assertEquals("", getAppId.invoke(home, "com.other"));
        // "" is not matched to the "oa" entry, although that entry's package is empty too.
        assertEquals("", getAppId.invoke(home, "")); // a URL app has no package
    }

    @Test
    public void login() {
        Device.firstStart();
        // A login command without host, port and password is refused with an error message and no
        // exit.
        call(caller("login").putExtra("secid_username", "alice"));
        assertEquals("传入登录参数有误!", result(Activity.RESULT_OK).getString("secid_errmsg"));

        call(caller("login").putExtra("secid_svr_host", "127.0.0.1").putExtra("secid_svr_port", String.valueOf(gateway.port()))
                .putExtra("secid_username", "alice").putExtra("secid_password", "Alice@2024"));
        // With full parameters HomeActivity hands over to the login screen. That screen logs in by
        // itself and then goes on to a new HomeActivity.
        LoginActivity login = Device.next(called);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the login screen reads the request after 200 ms
        Device.waitFor("login", login::isFinishing);
        HomeActivity home = Device.next(login);
        assertEquals("alice", Tools.getActiveUser(home).username);
    }

    @Test
    public void logout() {
        Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        call(caller("logout"));
        AlertDialog done = shown();
        assertEquals("用户已退出登录", message(done, android.R.id.message));
        Device.press(done, DialogInterface.BUTTON_POSITIVE);
        // Logout is answered with RESULT_CANCELED but errcode 0.
        assertEquals(0, result(Activity.RESULT_CANCELED).getInt("secid_errcode"));
        // A fresh HomeActivity now goes straight to the login screen, because no user is logged
        // in.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
