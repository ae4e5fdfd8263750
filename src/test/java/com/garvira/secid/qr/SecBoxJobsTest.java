/*
 * Tests the security box tab, which lists saved accounts with icons fetched from the gateway, lets
 * a row be edited, cancelled or deleted, and backs accounts up to the gateway and restores them
 * under a password. openBox clears the static account lists and Volley's static queue and context
 * so the app starts as a new process would, then logs in. showBox inserts accounts straight into
 * SQLite and switches tabs to show them. Assertions read the database through QrJobsTest.stored
 * and the screen through adapter row views, the latest alert and the latest toast. backup and
 * restore drive the password dialogs.
 */
package com.garvira.secid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.secid.Device;
import com.garvira.secid.R;
import com.garvira.secid.activity.AccountAddActivity;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.model.AccountList;
import com.garvira.secid.model.SQLiteAccount;
import com.garvira.secid.utils.Tools;
import com.garvira.secid.utils.VolleyUtils;
import com.android.volley.RequestQueue;
import com.garvira.sportal.secid.SPSecIDAppInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway;

import static com.garvira.secid.qr.QrJobsTest.stored;

@RunWith(RobolectricTestRunner.class)
public class SecBoxJobsTest {
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** An account saved for appid, as the account screen stores it. */
    private static void save(HomeActivity home, String appid, String name, String account, String pass) {
        // Both bind modes are set to 2 and the icon file is named after the appid. The row is
        // written directly through SQLiteAccount, not through the account screen.
        SPSecIDAppInfo a = new SPSecIDAppInfo();
        a.appid = appid;
        a.name = name;
        a.icon = appid + ".png";
        a.bind_uname = 2;
        a.bind_passw = 2;
        a.account_name = account;
        a.account_pass = pass;
        new SQLiteAccount(Tools.getSQLite(home)).insert(a, "alice");
    }

    /** Logs alice in, saves accounts, opens the security box tab. */
    private HomeActivity openBox(int accounts) {
        // a new process: no account list and no icon request queue yet
        AccountList.mAccount_list = null;
        AccountList.mBackup_list = null;
        // Stops any queue an earlier test left behind, so its dispatchers cannot keep delivering
        // into this one.
        RequestQueue queue = ReflectionHelpers.getStaticField(VolleyUtils.class, "mQueue");
        if (queue != null) {
            queue.stop();
        }
        // Clearing both static fields leaves the next icon request with no queue or context from
        // an earlier test.
        ReflectionHelpers.setStaticField(VolleyUtils.class, "mQueue", null);
        ReflectionHelpers.setStaticField(VolleyUtils.class, "mContext", null);
        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        showBox(home, accounts);
        return home;
    }

    private static void showBox(HomeActivity home, int accounts) {
        for (int i = 0; i < accounts; i++) {
            save(home, "app" + i, "应用" + i, "user" + i, "pass" + i);
        }
        // Switches to home and back to the box tab so the box shows the accounts just inserted.
        // The wait ends when the list holds exactly that many.
        Device.click(home, R.id.tab_home);
        Device.click(home, R.id.tab_secbox);
        Device.waitFor("account list", () -> AccountList.mAccount_list.size() == accounts);
    }

    /** J13: rows show icon, name, account and time; a tap edits the account, the slider deletes it. */
    @Test
    public void securityBoxListsEditsAndDeletesAccounts() throws Exception {
        HomeActivity home = openBox(2);
        // icons come from the gateway and are kept with the account
        Device.waitFor("icons", () -> stored("app0")[2].equals("1") && stored("app1")[2].equals("1"));
        ListView list = home.findViewById(R.id.account_listview);
        View row = list.getAdapter().getView(0, null, list);
        String appid = AccountList.mAccount_list.get(0).appid; // rows whose icon came in move to the end
        // appid is app0 or app1, so dropping its first three characters gives the index that
        // appears in the row's service and account names. For example, app1 gives 1.
        String n = appid.substring(3);
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.service_view)).getDrawable()).getBitmap();
        // the gateway's picture for this icon name (see standin.Gateway), not the default icon
        float hue = (("/admin/images/pic/" + appid + ".png").hashCode() & 0xFF) / 255f;
        assertEquals(java.awt.Color.HSBtoRGB(hue, 0.6f, 0.85f), icon.getPixel(24, 24));
        assertEquals("应用" + n, ((TextView) row.findViewById(R.id.service_name)).getText().toString());
        assertEquals("user" + n, ((TextView) row.findViewById(R.id.account_name)).getText().toString());
        Date saved = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(((TextView) row.findViewById(R.id.record_time)).getText().toString());
        // The record time must parse in this pattern and lie within two minutes of now.
        assertTrue(Math.abs(saved.getTime() - System.currentTimeMillis()) < 120000);

        // Tapping a row opens the account screen to edit that row's account. The form is ready
        // once its submit button shows the save text.
        list.performItemClick(row, 0, 0);
        AccountAddActivity edit = Device.next(home);
        Device.waitFor("form", () -> Device.text(edit, R.id.auth_btn).equals(edit.getString(R.string.account_save)));
        assertEquals("user" + n, Device.text(edit, R.id.user));
        Device.type(edit, R.id.user, "renamed");
        Device.click(edit, R.id.auth_btn);
        Device.waitFor("saved", edit::isFinishing);
        assertEquals("renamed", stored(appid)[0]);
        // Saving changes only the name; the password stays the one inserted.
        assertEquals("pass" + n, stored(appid)[1]);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // the edited one, now last
        AccountAddActivity cancel = Device.next(home);
        Device.waitFor("form", () -> Device.text(cancel, R.id.user).equals("renamed"));
        Device.type(cancel, R.id.user, "typo");
        Device.click(cancel, R.id.refuse_btn); // "cancel" only closes the form
        Device.waitFor("closed", cancel::isFinishing);
        // The cancelled form left the stored name as renamed.
        assertEquals("renamed", stored(appid)[0]);

        String other = AccountList.mAccount_list.get(0).appid; // the edited one moved to the end
        // The slider on row 0 deletes the other account, leaving the edited one as the only entry.
        list.getAdapter().getView(0, null, list).findViewById(R.id.account_slider).performClick();
        Device.waitFor("deleted", () -> stored(other) == null);
        assertEquals(1, AccountList.mAccount_list.size());
        assertEquals(appid, AccountList.mAccount_list.get(0).appid);
    }

    /** J14/J15: back up with a password set twice, lose the accounts, restore them with that password. */
    @Test
    public void accountsAreBackedUpAndRestored() {
        HomeActivity home = openBox(2);
        // With backups allowed the section is visible, and restoring before any backup gives the
        // no-data alert.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_backup_view).getVisibility());
        Device.click(home, R.id.recovery_linear);
        assertEquals(home.getString(R.string.recovery_no_data), message());

        // An empty password, a five-character one and a mismatched pair each get their own alert.
        // The matching six-character pair then goes through.
        assertEquals(home.getString(R.string.pass_null), backup(home, "", ""));
        assertEquals(home.getString(R.string.backup_pass_require), backup(home, "abcde", "abcde"));
        assertEquals(home.getString(R.string.pass_mismatch), backup(home, "abcdef", "abcdeg"));
        backup(home, "abcdef", "abcdef");
        // Success is reported by a toast, not an alert, so the test polls the latest toast.
        Device.waitFor("backup", () -> home.getString(R.string.backup_ok).equals(ShadowToast.getTextOfLatestToast()));

        ListView list = home.findViewById(R.id.account_listview);
        // Deletes row 0 twice, because each delete moves the remaining account to the top.
        for (int i = 0; i < 2; i++) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.account_slider).performClick();
        }
        Device.waitFor("emptied", () -> stored("app0") == null && stored("app1") == null);

        restore(home, "abcdeX");
        // A wrong password fails with the failure text, then a colon and the gateway's reason.
        Device.waitFor("refused", () -> ShadowToast.getTextOfLatestToast().startsWith(home.getString(R.string.recovery_fail)));
        assertEquals(home.getString(R.string.recovery_fail) + ": 备份密码错误", ShadowToast.getTextOfLatestToast());
        restore(home, "abcdef");
        // The right password brings both rows back in the database and in the list, with their
        // original names and passwords.
        Device.waitFor("restored", () -> stored("app0") != null && stored("app1") != null && AccountList.mAccount_list.size() == 2);
        assertEquals("user1", stored("app1")[0]);
        assertEquals("pass1", stored("app1")[1]);
    }

    /** J14: from one to ten accounts can be backed up. */
    @Test
    public void backupTakesOneToTenAccounts() {
        HomeActivity home = openBox(0);
        Device.click(home, R.id.backup_linear);
        // With no accounts, backup gives the no-data alert.
        assertEquals(home.getString(R.string.backup_no_data), message());
        // Eleven accounts are one over the limit, and that case is answered with a toast instead
        // of an alert.
        showBox(home, 11);
        Device.click(home, R.id.backup_linear);
        assertEquals(home.getString(R.string.backup_max), ShadowToast.getTextOfLatestToast());
    }

    /** sid_backup 0 (the gateway keeps no backups for the user) hides backup and restore. */
    @Test
    public void backupIsHiddenWhenTheGatewayKeepsNone() {
        // Set before login, so the flag is already in place when the box is first shown.
        gateway.allowBackup("alice", false);
        HomeActivity home = openBox(1);
        assertEquals(View.GONE, home.findViewById(R.id.linear_backup_view).getVisibility());
    }

    private static String message() {
        return ((TextView) Device.latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Fills in the backup dialog and confirms; returns the message it gives (null if none). */
    private static String backup(HomeActivity home, String pass, String confirm) {
        Device.click(home, R.id.backup_linear);
        AlertDialog d = Device.latestAlert();
        ((EditText) d.findViewById(R.id.pass)).setText(pass);
        ((EditText) d.findViewById(R.id.pass_confirm)).setText(confirm);
        Device.press(d, DialogInterface.BUTTON_POSITIVE);
        AlertDialog m = Device.latestAlert();
        // If pressing OK brought up no new alert, or the latest alert is still the backup dialog,
        // there was no message and null is returned.
        return m == null || m == d ? null : message();
    }

    private static void restore(HomeActivity home, String pass) {
        // Fills in the password and confirms. The outcome appears only as a toast, which the
        // callers wait for.
        Device.click(home, R.id.recovery_linear);
        AlertDialog d = Device.latestAlert();
        ((EditText) d.findViewById(R.id.pass)).setText(pass);
        Device.press(d, DialogInterface.BUTTON_POSITIVE);
    }
}
