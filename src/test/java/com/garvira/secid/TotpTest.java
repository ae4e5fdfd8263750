/*
 * Exercises the third-party TOTP feature end to end: tokens are added by a mocked scan or by typed
 * input, and their codes are shown and refreshed as the test clock moves. The same test covers
 * copying by long press, renaming and deleting in edit mode, and what a fresh screen reads back
 * from the database. A second test calls the code generator directly with known seeds and times,
 * checking digits, algorithms, periods, the seconds left and a built URI read back. The helpers
 * hand results back to activities the way the platform would, and wait for list rows that worker
 * threads fill in.
 */
package com.garvira.secid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.activity.TotpActivity;
import com.garvira.secid.activity.TotpInputActivity;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPTOtpTokenInfo;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** J19, third-party TOTP tokens. SPSecID is instrumented so that its clock is the test's (SystemClock). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garvira.sportal.secid")
public class TotpTest {

    // RFC 6238 seeds, Base32
    static final String SHA1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /**
     * The longer seeds for the SHA-256 and SHA-512 cases are built by repeating the SHA-1 seed and
     * appending a tail.
     */
    static final String SHA256 = SHA1 + "GEZDGNBVGY3TQOJQGEZA";
    static final String SHA512 = SHA1 + SHA1 + SHA1 + "GEZDGNA";

    @Test
    public void tokensAreAddedShownCopiedRenamedAndDeleted() {
        LoginActivity login = Device.firstStart();
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        // The clock is a whole multiple of 30 seconds (1111111080 / 30 = 37037036), so a code
        // period starts exactly here and the next begins 30 seconds on.
        SystemClock.setCurrentTimeMillis(1111111080_000L);

        // no token yet: the add screen; a scanned code
        Device.click(login, R.id.tv_menu_totp);
        Activity add = Device.next(login);
        Device.click(add, R.id.btn_scan_qr);
        scanned(add, "otpauth://totp/ACME:alice?secret=" + SHA1 + "&issuer=ACME");
        // The add screen finishes once the token is saved, and only then hands over to the list.
        Device.waitFor("token stored", add::isFinishing);
        TotpActivity totp = Device.next(add);
        Device.drawPattern("1235");
        Device.drawPattern("1235");
        View alice = row(totp, "alice");
        assertEquals("ACME", text(alice, R.id.item_title));
        // Six digits show as two groups of three.
        assertEquals("081 804", text(alice, R.id.item_totp));
        assertTrue(text(alice, R.id.item_time).matches("\\d+秒"));
        // Moving the clock on by one period brings up the next code.
        Device.idle(30_000);
        assertEquals("050 471", text(row(totp, "alice"), R.id.item_totp));

        // a scanned text that is no otpauth URI
        menu(totp, R.string.totp_add_qr);
        scanned(totp, "https://example.com");
        // A scan that is no otpauth URI adds no token and only raises the invalid-URI toast.
        assertEquals(totp.getString(R.string.external_otp_uri_invaild), ShadowToast.getTextOfLatestToast());

        // typed in
        menu(totp, R.string.totp_add_input);
        Intent typing = shadowOf(totp).getNextStartedActivityForResult().intent;
        TotpInputActivity input = Device.start(typing);
        Device.click(input, R.id.btn_add);
        // With both fields empty the screen answers with an alert, not a toast.
        assertEquals(input.getString(R.string.account_password_empty), message(Device.latestAlert()));
        Device.type(input, R.id.et_account, "bob");
        Device.type(input, R.id.et_pass, "not base32!");
        Device.click(input, R.id.btn_add);
        assertEquals(input.getString(R.string.creat_otp_fail), ShadowToast.getTextOfLatestToast());
        // This is the SHA-1 seed in lower case with spaces, so once accepted, its code must equal
        // the first token's code at the same moment.
        Device.type(input, R.id.et_pass, "gezd gnbv gy3t qojq gezd gnbv gy3t qojq");
        Device.click(input, R.id.btn_add);
        Device.waitFor("typed token stored", input::isFinishing);
        ShadowActivity in = shadowOf(input);
        // The input screen was started for a result, so its result code and data are delivered
        // back to the list by hand.
        shadowOf(totp).receiveResult(typing, in.getResultCode(), in.getResultIntent());
        Device.idle(100);
        assertEquals(text(row(totp, "alice"), R.id.item_totp), text(row(totp, "bob"), R.id.item_totp));

        // long press copies
        View bob = row(totp, "bob");
        // Only a DOWN is dispatched, with no UP; held while the looper idles, it is what the list
        // takes as a long press.
        totp.findViewById(R.id.totplist).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                bob.getLeft() + 5, bob.getTop() + 5, 0));
        Device.idle(500);
        ClipboardManager cm = (ClipboardManager) totp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the digits without the grouping space.
        assertEquals("050471", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast is the copy message followed by the code.
        assertEquals(totp.getString(R.string.clip_ok) + "050471", ShadowToast.getTextOfLatestToast());

        // rename and delete, in edit mode
        Device.click(totp, R.id.totp_modify);
        Device.idle(100);
        row(totp, "bob").findViewById(R.id.img_edit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_input)).setText("bob2");
        d.findViewById(R.id.positive_btn).performClick();
        Device.idle(100);
        row(totp, "alice").findViewById(R.id.img_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        Device.idle(100);
        RecyclerView list = totp.findViewById(R.id.totplist);
        // One row is left, the renamed one; the deleted row is gone from the list.
        assertEquals(1, list.getChildCount());
        assertNotNull(row(totp, "bob2"));

        // a new screen over the same database; the uri is kept Base64-encoded
        Device.click(login, R.id.tv_menu_totp);
        TotpActivity again = Device.next(login);
        Device.drawPattern("1235");
        // The typed token has no issuer, so its title is empty.
        assertEquals("", text(row(again, "bob2"), R.id.item_title));
        assertEquals("050 471", text(row(again, "bob2"), R.id.item_totp));
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.totplist)).getChildCount());
        // The stored row is read directly from the database to check the storage format.
        try (Cursor c = Tools.getSQLite(again).getReadableDatabase().rawQuery("select uri from external_otp", null)) {
            assertTrue(c.moveToFirst());
            // Base64 decoding of the column gives back the plain URI, whose label is just the
            // account because no issuer was typed.
            String uri = new String(Base64.decode(c.getString(0), Base64.NO_WRAP));
            assertTrue(uri, uri.startsWith("otpauth://totp/bob?secret="));
        }

        // an eight-digit token is shown whole, in two groups
        menu(again, R.string.totp_add_qr);
        scanned(again, "otpauth://totp/Globex:henrik?secret=" + SHA1 + "&issuer=Globex&digits=8");
        // With digits=8 the code splits into two groups of four; its last six digits, 050471,
        // match the six-digit code at the same time.
        assertEquals("1405 0471", text(row(again, "henrik"), R.id.item_totp));
    }

    @Test
    public void otpAuthFollowsRfc6238AndItsParameters() {
        // At 59 s with the default 30 s period the counter is 1, and 30 - 59 % 30 = 1 second is
        // left.
        SystemClock.setCurrentTimeMillis(59_000);
        SPTOtpTokenInfo t = SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA1 + "&digits=8");
        assertEquals("94287082", t.token);
        assertEquals(1, t.left);
        // The six-digit code is the last six digits of the eight-digit one, since both are cut
        // from the same truncated value.
        assertEquals("287082", SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA1).token);
        assertEquals("46119246", SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA256 + "&digits=8&algorithm=SHA256").token);
        assertEquals("90693936", SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA512 + "&digits=8&algorithm=SHA512").token);
        // buildOtpURI, read back as TotpInputActivity reads it (label from index 15) and by otpAuth
        t = new SPTOtpTokenInfo();
        t.issuer = "ACME";
        t.accountname = "alice";
        t.secret = "gezd gnbv gy3t qojq gezd gnbv gy3t qojq";
        String uri = t.buildOtpURI();
        int colon = uri.indexOf(":", 10);
        assertEquals("ACME", uri.substring(15, colon));
        assertEquals("alice", uri.substring(colon + 1, uri.indexOf("?")));
        SPTOtpTokenInfo back = SPSecID.otpAuth(uri);
        assertEquals("ACME", back.issuer);
        assertEquals("alice", back.accountname);
        assertEquals("287082", back.token);
        // The parsed info keeps the exact URI it came from.
        assertEquals(uri, back.otpuri);
        SystemClock.setCurrentTimeMillis(118_000); // step 1 again with a 60 s period
        t = SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA1 + "&digits=8&period=60");
        assertEquals("94287082", t.token);
        // 60 - 118 % 60 = 2 seconds left.
        assertEquals(2, t.left);
        // An unknown algorithm, or a string that is no otpauth URI, yields an empty token rather
        // than an exception.
        assertEquals("", SPSecID.otpAuth("otpauth://totp/x?secret=" + SHA1 + "&algorithm=MD5").token);
        assertEquals("", SPSecID.otpAuth("hello").token);
    }

    /** The scanner the activity started returns text, as zxing's CaptureActivity does. */
    private static void scanned(Activity a, String text) {
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan must have gone to the zxing capture screen under this request code.
        assertEquals(5617, scan.requestCode);
        // The scanned text travels in the SCAN_RESULT extra.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        Device.idle(10);
    }

    private static void menu(TotpActivity a, int item) {
        Device.click(a, R.id.img_title_right);
        // The title button opens a popup window; the entry is found in it by its visible text, and
        // the first match is clicked.
        View popup = shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        ArrayList<View> found = new ArrayList<>();
        popup.findViewsWithText(found, a.getString(item), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The list's row for the account, waiting while a worker thread saves or loads the tokens. */
    private static View row(TotpActivity a, String account) {
        // A one-element array lets the lambda hand the found row back out.
        View[] row = new View[1];
        Device.waitFor("row " + account, () -> {
            Device.idle(50);
            RecyclerView list = a.findViewById(R.id.totplist);
            // Until the adapter is set the list has no rows to read, so the poll simply tries
            // again.
            for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
                if (account.equals(text(list.getChildAt(i), R.id.item_account))) {
                    row[0] = list.getChildAt(i);
                }
            }
            // Returning false makes waitFor poll again, idling the looper on each try.
            return row[0] != null;
        });
        return row[0];
    }

    private static String text(View v, int id) {
        // If the view has no child with that id, the cast result is null and the test fails here.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
