/*
 * Drives the token page's QR scan flows against a local Gateway by handing a scan result straight
 * back to the home screen. setUp logs the test user in and grants the camera permission before any
 * scan. tapScan, scan and scanApp chain together to raise a QR code at the gateway and feed its
 * text back. accountScreen waits for the account form that a scan opens. stored reads the saved
 * row directly from the app's SQLite file, so assertions check what was persisted and not only
 * what the UI shows. The tests cover web login approval, binding and refusal, the bind modes and
 * AccountList's one-entry-per-appid rule.
 */
package com.garvira.secid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.garvira.secid.Device;
import com.garvira.secid.R;
import com.garvira.secid.activity.AccountAddActivity;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.model.AccountList;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {
    private Gateway gateway;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
        home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        // Granted before any test taps scan, because each one expects the scanner activity to be
        // the next start.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Taps scan on the token page; returns the scanner's intent. */
    private Intent tapScan() {
        Device.click(home, R.id.qr_begin_relative);
        // Consumes the started intent, so later peeks see only activities started after the scan.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The scanner (a camera this host lacks) reads text and hands it back. */
    private void scan(String text) {
        // The result is delivered for the same intent the scan tap started, with the decoded text
        // under SCAN_RESULT.
        shadowOf(home).receiveResult(tapScan(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Scans a QR code for appid; returns its sid. */
    private String scanApp(String appid) {
        String qr = gateway.raiseQr(appid);
        scan(qr);
        // The sid is the text after the first sid=. For example, a code ending in sid=42 gives 42,
        // and the gateway reports that session's outcome by this value.
        return qr.substring(qr.indexOf("sid=") + 4);
    }

    /** The account screen the scan opened, once its form is built. */
    private AccountAddActivity accountScreen() {
        // The account screen opens asynchronously after the scan, so the test waits for a recorded
        // start before Device.next takes it.
        Device.waitFor("account screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        AccountAddActivity add = Device.next(home);
        // The form counts as built once the app name field has text.
        Device.waitFor("form", () -> Device.text(add, R.id.app_name).length() > 0);
        return add;
    }

    private static String message() {
        return ((TextView) Device.latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Alice's saved account for appid {name, password, has icon}, or null; read on a connection of its own. */
    static String[] stored(String appid) {
        // A separate read-only connection sees only committed rows. The third column is the SQLite
        // truth value of icon_resource being non-null, which getString returns as "1" or "0".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getDatabasePath("secid_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("select account_name, account_pass, icon_resource is not null"
                + " from account_info where app_id=? and username='alice'", new String[]{appid})) {
            // Only the first matching row is used. No row gives null, which the tests use to
            // detect deletion.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    /** J11: a web login QR code is approved; other text is not recognised; a cancelled scan fails. */
    @Test
    public void scanApprovesAWebLogin() {
        String sid = scanApp("web");
        // The session result stays pending until the app answers, so the test polls until it
        // changes and then checks that it approves this user.
        Device.waitFor("approval", () -> !"pending".equals(gateway.result(sid)));
        assertEquals("approved alice", gateway.result(sid));
        // No activity start means the web login was approved directly, without the account screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Text that is not one of the gateway's QR codes gets the unrecognised toast.
        scan("https://example.com/not-secid");
        Device.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.scan_qr_unrecognize), ShadowToast.getTextOfLatestToast());

        Intent started = tapScan();
        // A real CaptureActivity is built from the scan intent and backed out of. Its result code
        // and intent are then fed back, and they must produce the scan-failed toast.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started).create().get();
        scanner.onBackPressed();
        shadowOf(home).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(home.getString(R.string.scan_qr_fail), ShadowToast.getTextOfLatestToast());
    }

    /** J12: an app that needs a typed account: both fields required, then saved; a later request refused. */
    @Test
    public void anAppNeedingAnAccountIsBoundOrRefused() {
        String sid = scanApp("crm");
        AccountAddActivity add = accountScreen();
        assertEquals("客户管理", Device.text(add, R.id.app_name));
        // Submitting empty fields checks the user name first and then the password, each with its
        // own alert.
        Device.click(add, R.id.auth_btn);
        assertEquals(add.getString(R.string.need_user), message());
        Device.type(add, R.id.user, "crm-alice");
        Device.click(add, R.id.auth_btn);
        assertEquals(add.getString(R.string.need_pass), message());
        Device.type(add, R.id.pass, "crm-secret");
        Device.click(add, R.id.auth_btn);
        Device.waitFor("authorised", add::isFinishing);
        // The approval carries the typed account name, and the toast joins the success and saved
        // messages with a comma.
        assertEquals("approved alice crm-alice", gateway.result(sid));
        assertEquals(add.getString(R.string.auth_success) + "," + add.getString(R.string.account_already_saved),
                ShadowToast.getTextOfLatestToast());
        assertEquals("crm-alice", stored("crm")[0]);

        String sid2 = scanApp("crm");
        AccountAddActivity again = accountScreen();
        Device.type(again, R.id.user, "crm-other");
        // Refuse reports a refusal to the gateway even though an account name has been typed.
        Device.click(again, R.id.refuse_btn);
        Device.waitFor("refused", again::isFinishing);
        assertEquals("refused alice", gateway.result(sid2));
        assertEquals("crm-alice", stored("crm")[0]); // a refusal keeps the saved account
    }

    /** transBindInfo: mode 0 sends nothing, 1 the SecID login, 2 what is typed; the placeholder keeps the stored password. */
    @Test
    public void bindModesDecideWhatIsSent() {
        // For door the user field is hidden and only a password is typed. The approval carries no
        // account, and the saved name is empty.
        String sid = scanApp("door");
        AccountAddActivity add = accountScreen();
        assertEquals(View.GONE, add.findViewById(R.id.user_linear).getVisibility());
        Device.type(add, R.id.pass, "1234");
        Device.click(add, R.id.auth_btn);
        Device.waitFor("door", add::isFinishing);
        assertEquals("approved alice", gateway.result(sid));
        assertEquals("", stored("door")[0]);

        // the gateway refuses a password it cannot open with the account's bind key
        sid = scanApp("vpn");
        add = accountScreen();
        // For vpn the password field is hidden. The approval carries the login name itself, and
        // nothing is saved for vpn.
        assertEquals(View.GONE, add.findViewById(R.id.pass_linear).getVisibility());
        Device.click(add, R.id.auth_btn);
        Device.waitFor("vpn", add::isFinishing);
        assertEquals("approved alice alice", gateway.result(sid));
        assertNull(stored("vpn"));

        sid = scanApp("crm");
        add = accountScreen();
        Device.type(add, R.id.user, "c1");
        Device.type(add, R.id.pass, "first");
        Device.click(add, R.id.auth_btn);
        Device.waitFor("crm", add::isFinishing);
        // The stored password from the first crm bind, compared against the later saves.
        String first = stored("crm")[1];

        sid = scanApp("crm");
        add = accountScreen();
        assertEquals("c1", Device.text(add, R.id.user));
        // The reopened form restores the saved name, but the password field does not show the
        // plain password. Submitting that untouched value leaves the stored password as it was.
        assertNotEquals("first", Device.text(add, R.id.pass));
        Device.click(add, R.id.auth_btn);
        Device.waitFor("crm unchanged", add::isFinishing);
        assertEquals("approved alice c1", gateway.result(sid));
        assertEquals(first, stored("crm")[1]);

        scanApp("crm");
        add = accountScreen();
        Device.type(add, R.id.pass, "second");
        Device.click(add, R.id.auth_btn);
        Device.waitFor("crm changed", add::isFinishing);
        // Typing a new password replaces the stored one.
        assertNotEquals(first, stored("crm")[1]);
    }

    /** AccountList: one entry per appid in both lists and the database; a new save replaces, delete removes. */
    @Test
    public void accountListKeepsOneEntryPerAppid() {
        // The lists are static and shared with the logged-in app, so they are emptied first to
        // count only what this test adds.
        AccountList.mAccount_list.clear();
        AccountList.mBackup_list.clear();
        AccountList db = new AccountList(Device.app());
        db.accountAdd(home, null, app("a", "u1"));
        db.accountAdd(home, null, app("b", "u2"));
        // A second save for a replaces the first one. The wait below expects the entry for a at
        // index 1, after b, carrying the newer account name.
        db.accountAdd(home, null, app("a", "u3"));
        Device.waitFor("added", () -> AccountList.mAccount_list.size() == 2 && "a".equals(AccountList.mAccount_list.get(1).appid));
        assertEquals("u3", AccountList.mAccount_list.get(1).account_name);
        assertEquals("u3", AccountList.mBackup_list.get(1).account_name);
        // Backup entries record the owner as user@host:port of the gateway the user logged in to.
        assertEquals("alice@127.0.0.1:" + gateway.port(), AccountList.mBackup_list.get(1).uid);
        assertEquals("u3", stored("a")[0]);
        db.accountDel("b");
        // The delete completes later, so the test polls the database. Only b's row goes, and a's
        // saved name is unchanged.
        Device.waitFor("deleted", () -> stored("b") == null);
        assertEquals("u3", stored("a")[0]);
    }

    /**
     * Only appid and account name are set; all other fields keep their defaults.
     */
    private static SPSecIDAppInfo app(String appid, String account) {
        SPSecIDAppInfo a = new SPSecIDAppInfo();
        a.appid = appid;
        a.account_name = account;
        return a;
    }
}
