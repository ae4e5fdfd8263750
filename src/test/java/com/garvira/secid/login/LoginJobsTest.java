/*
 * Robolectric tests for the login jobs: consent and permission prompts, the server-address step,
 * password login with account storage, second-factor steps, forced and voluntary password change,
 * reset, and forgotten password. Each test gets its own Gateway, and screens are driven by the
 * Device helpers. Robolectric only records activity and service starts. started and open look up
 * those starts and build the screens, and runService runs the recorded services by hand. Gateway
 * answers arrive later, so most checks poll with waitFor on the latest alert's message. A few
 * private LoginActivity and PasswordActivity methods are reached through ReflectionHelpers to test
 * branches directly.
 */
package com.garvira.secid.login;

import static com.garvira.secid.Device.click;
import static com.garvira.secid.Device.latestAlert;
import static com.garvira.secid.Device.press;
import static com.garvira.secid.Device.text;
import static com.garvira.secid.Device.type;
import static com.garvira.secid.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvira.comm.app.SPOEM;
import com.garvira.secid.Device;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.activity.BindActivity;
import com.garvira.secid.activity.ForgetPasswordActivity;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.activity.LoginGetConfig;
import com.garvira.secid.activity.PasswordActivity;
import com.garvira.secid.service.GetConfService;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPPasswordPolicy;
import com.garvira.sportal.secid.SPSecIDUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.Gateway;

/** Jobs J1-J7: consent, server address, login, second factor, password change, reset, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Started before each test and stopped after it; fill and the tests read its port and the
     * codes it last sent.
     */
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void j1ConsentPagesAndPermissionsGateTheLogin() {
        Device.installRelease();
        // HomeActivity with no account sends the user on to LoginActivity, whose consent dialog is
        // the latest alert.
        LoginActivity login = Device.next(Robolectric.buildActivity(HomeActivity.class).setup().get());
        AlertDialog consent = latestAlert();
        TextView content = consent.getWindow().findViewById(R.id.tv_content);
        // The consent text carries clickable links, and the loop opens the first two as
        // information pages.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        String[] pages = {"本应用是一款动态口令认证工具", "欢迎使用本应用"};
        for (int n = 0; n < 2; n++) {
            // Each link opens a page whose text begins with the expected opening; leaving it must
            // bring back the same consent dialog object.
            links[n].onClick(content);
            ShadowLooper.idleMainLooper();
            assertTrue(message().startsWith(pages[n]));
            press(latestAlert(), DialogInterface.BUTTON_NEGATIVE); // "我已阅读" goes back to the consent
            assertSame(consent, latestAlert());
        }
        press(consent, DialogInterface.BUTTON_POSITIVE); // "不同意"
        // After a refusal the login stays blocked, and a login click shows the consent again.
        click(login, R.id.login_btn);
        assertSame(consent, latestAlert());
        press(consent, DialogInterface.BUTTON_NEGATIVE); // "同意"
        // Agreeing writes both flags as "1" into the package's _choseInfo preferences.
        SharedPreferences sp = login.getSharedPreferences(login.getPackageName() + "_choseInfo", 0);
        assertEquals("1", sp.getString("standard_choseInfo", ""));
        assertEquals("1", sp.getString("standard_launchInfo", ""));
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
        String[] hints = {login.getString(R.string.device_hint), login.getString(R.string.save_hint)};
        // Each permission is explained first and requested after the positive button; until it is
        // granted, a login click repeats the explanation.
        for (int n = 0; n < 2; n++) {
            assertEquals(hints[n], message());
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
            assertEquals(perms[n], asked.requestedPermissions[0]);
            click(login, R.id.login_btn); // still blocked: the explanation comes again
            assertEquals(hints[n], message());
            shadowOf(Device.app()).grantPermissions(perms[n]);
            // The grant is delivered by hand, because Robolectric does not answer permission
            // requests itself.
            login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
        }
        // With consent and both permissions, login reaches the field checks, and the first of
        // these reports the empty address.
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.addr_empty), message());
    }

    @Test
    public void j1ConsentTextBelowApi21() {
        // SDK_INT is lowered to 20 and restored in finally so that later tests see the real value.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            Device.installRelease();
            LoginGetConfig config = Device.start(new Intent(Device.app(), LoginGetConfig.class));
            TextView content = latestAlert().getWindow().findViewById(R.id.tv_content);
            // Below API 21 the consent body is exactly the briefStatement string.
            assertEquals(config.getString(R.string.briefStatement), content.getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void j2ServerAddressGivesTheAuthMethods() {
        // A logged-in alice makes the address screen reachable through its add-account entry.
        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        // the add-account entry: the address screen, prefilled with the last address
        LoginGetConfig config = Device.start(new Intent(home, LoginGetConfig.class).putExtra("isAddUser", true));
        assertEquals("127.0.0.1", text(config, R.id.addr_et_config));
        assertEquals(String.valueOf(gateway.port()), text(config, R.id.single_port_et));
        assertTrue(((CheckBox) config.findViewById(R.id.checkBox_chose_secrecy)).isChecked()); // consent kept
        click(config, R.id.login_btn_config);
        LoginActivity login = fetchConfig(config);
        Spinner methods = login.findViewById(R.id.spinner_authLists);
        // The gateway offers two methods, and the picker replaces the address and port fields.
        assertEquals(2, methods.getCount());
        assertEquals("LDAP认证", methods.getItemAtPosition(1));
        assertEquals(View.GONE, login.findViewById(R.id.linear_addr_port).getVisibility());
        // back to the address step; a gateway that does not answer leaves the plain fields
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // open builds the address screen that the back key started.
        config = open(LoginGetConfig.class);
        // On port 1 no gateway answers, so LoginActivity shows address and port again, hides the
        // method list and carries the typed port over.
        type(config, R.id.single_port_et, "1");
        click(config, R.id.login_btn_config);
        login = fetchConfig(config);
        assertEquals(View.VISIBLE, login.findViewById(R.id.linear_addr_port).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.linear_authList).getVisibility());
        assertEquals("1", text(login, R.id.port_et));
    }

    @Test
    public void j3LoginStoresTheAccountAndAddsASecond() {
        LoginActivity login = Device.firstStart();
        // One field is filled after each click, so each click must name the first empty field, in
        // the order address, port, user, password.
        int[] fields = {R.id.addr_et, R.id.port_et, R.id.user_et, R.id.passwd_et};
        int[] empty = {R.string.addr_empty, R.string.port_empty, R.string.user_empty, R.string.pass_empty};
        String[] values = {"127.0.0.1", String.valueOf(gateway.port()), "alice", "wrong"};
        for (int n = 0; n < 4; n++) {
            click(login, R.id.login_btn);
            assertEquals(login.getString(empty[n]), message());
            type(login, fields[n], values[n]);
        }
        click(login, R.id.login_btn);
        // "wrong" is not alice's password; the alert's neutral button leads to
        // ForgetPasswordActivity with the user and port passed along.
        waitFor("wrong password", () -> ErrorBox.getError(0x11000460).equals(message()));
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL); // "忘记密码"
        Intent forgot = started(ForgetPasswordActivity.class);
        assertEquals("alice", forgot.getStringExtra("username"));
        assertEquals(values[1], forgot.getStringExtra("port"));

        HomeActivity home = Device.login(login, gateway, "alice", "Alice@2024");
        // The account row is written later, so the user table is polled.
        waitFor("alice stored", () -> accounts().equals(List.of("alice")));
        LoginActivity add = Device.start(new Intent(home, LoginActivity.class).putExtra("isAddUser", true));
        assertTrue(((CheckBox) add.findViewById(R.id.checkBox_chose_secrecy)).isChecked()); // consent kept
        fill(add, "alice", "Alice@2024");
        click(add, R.id.login_btn);
        // The duplicate is reported at once, without waiting for the gateway.
        assertEquals(add.getString(R.string.userinfo_repeat), message());
        fill(add, "carol", "Carol@2024");
        click(add, R.id.login_btn);
        // carol's login needs an emailed code; BindActivity receives her email, and the code the
        // gateway last sent is typed in.
        Intent ask = started(BindActivity.class);
        assertEquals("carol@example.com", ask.getStringExtra("email"));
        BindActivity bind = Device.start(ask);
        type(bind, R.id.pass_et, gateway.lastCode("carol"));
        click(bind, R.id.bind_btn);
        waitFor("code checked", bind::isFinishing);
        // The bind result is handed back to the adding LoginActivity by hand, and that screen then
        // starts HomeActivity with carol active.
        shadowOf(add).receiveResult(ask, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("carol", Tools.getActiveUser(open(HomeActivity.class)).username);
        // Both accounts are kept, listed in id order.
        waitFor("carol stored", () -> accounts().equals(List.of("alice", "carol")));
    }

    @Test
    public void j3RootedDeviceIsRefused() {
        // With the launch flag set, the test-keys build tag makes LoginActivity show the root
        // refusal on start; confirming it finishes the screen.
        consentGiven();
        ShadowBuild.setTags("release-keys,test-keys");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("检测到当前设备已Root，禁止使用", message());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void j4SmsCodeCompletesTheLogin() {
        LoginActivity login = Device.firstStart();
        // bob's login asks for an SMS code after the password.
        fill(login, "bob", "Bob@2024x");
        click(login, R.id.login_btn);
        Intent ask = started(BindActivity.class);
        BindActivity bind = Device.start(ask);
        assertEquals(bind.getString(R.string.code_send_ok) + "138****0002", text(bind, R.id.result_tv));
        click(bind, R.id.bind_btn);
        assertEquals(bind.getString(R.string.code_null), message());
        // The typed code always differs from the one last sent: 111111 if that was 000000,
        // otherwise 000000.
        type(bind, R.id.pass_et, "000000".equals(gateway.lastCode("bob")) ? "111111" : "000000");
        click(bind, R.id.bind_btn);
        waitFor("wrong code", () -> ErrorBox.getError(0x1100040C).equals(message()));
        type(bind, R.id.pass_et, gateway.lastCode("bob"));
        click(bind, R.id.bind_btn);
        waitFor("code checked", bind::isFinishing);
        shadowOf(login).receiveResult(ask, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("bob", Tools.getActiveUser(open(HomeActivity.class)).username);
    }

    @Test
    public void j4CodeSendLeavesTheScreenFreeWhileTheGatewayIsSilent() throws Exception {
        // A listening socket that never replies makes the code request hang.
        try (ServerSocket silent = new ServerSocket(0)) {
            String oem = SPOEM.oemName();
            SPOEM.setOEMName("dongao"); // the method picker with its send link (req_code 101)
            BindActivity bind = Device.start(new Intent(Device.app(), BindActivity.class).putExtra("req_code", 101)
                    .putExtra("addr", "127.0.0.1").putExtra("port", silent.getLocalPort()));
            SPOEM.setOEMName(oem);
            // The click must return within three seconds, so the request cannot block the click
            // handler.
            long start = System.currentTimeMillis();
            click(bind, R.id.tv_sendInfo);
            assertTrue(System.currentTimeMillis() - start < 3000);
            bind.finish();
        }
    }

    @Test
    public void j5ForcedAndVoluntaryPasswordChange() {
        LoginActivity login = Device.firstStart();
        // dave's initial password forces a change, and the change screen states the 8-20 length
        // rule.
        fill(login, "dave", "Init1234");
        click(login, R.id.login_btn);
        Intent ask = started(PasswordActivity.class);
        PasswordActivity change = Device.start(ask);
        assertTrue(text(change, R.id.passwd_info).contains("8-20"));
        changePassword(change, "Init1234", "Dave2024x");
        // back on the login screen, which logs in again with the new password
        shadowOf(login).receiveResult(ask, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        HomeActivity home = open(HomeActivity.class);
        assertEquals("dave", Tools.getActiveUser(home).username);

        click(home, R.id.tab_more);
        click(home, R.id.password_linear);
        change = open(PasswordActivity.class);
        // Init1234 is no longer dave's password, so the gateway refuses it; the correct old
        // password then changes the stored upass.
        type(change, R.id.old_password, "Init1234");
        type(change, R.id.new_password, "Dave2025y");
        type(change, R.id.confirm_password, "Dave2025y");
        click(change, R.id.pass_save);
        waitFor("old password refused", () -> ErrorBox.getError(0x01000425).equals(message()));
        String before = Tools.getActiveUser(home).upass;
        changePassword(change, "Dave2024x", "Dave2025y");
        assertNotEquals(before, Tools.getActiveUser(home).upass);
    }

    @Test
    public void j6ResetBySmsCodeFromTheLoginScreen() {
        LoginActivity login = Device.firstStart();
        // A reset needs only address, port and user, so the password is left empty.
        fill(login, "alice", "");
        click(login, R.id.reset_passwd_tv);
        PasswordActivity reset = open(PasswordActivity.class);
        // The reset screen shows the masked phone from the gateway before a code can be sent.
        waitFor("phone", () -> text(reset, R.id.passwd_info).endsWith("手机号:138****0001"));
        // Saving without a code is refused at once.
        click(reset, R.id.pass_save);
        assertEquals(reset.getString(R.string.smscode_is_null), message());
        click(reset, R.id.send_sms_tv);
        waitFor("sms", () -> !gateway.lastCode("alice").isEmpty());
        // In reset mode the gateway's last code goes into the old-password field.
        changePassword(reset, gateway.lastCode("alice"), "Alice2025x");
        assertTrue(Tools.getGlobalInstance(login).user_list.isEmpty()); // no account is made by a reset
        // Logging in with the new password proves that the reset reached the gateway.
        Device.login(login, gateway, "alice", "Alice2025x");
    }

    @Test
    public void j7ForgotPasswordByPhoneCode() {
        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        click(home, R.id.tab_more);
        click(home, R.id.password_linear);
        PasswordActivity change = open(PasswordActivity.class);
        click(change, R.id.tv_forget_pass);
        ForgetPasswordActivity forgot = open(ForgetPasswordActivity.class);
        // ForgetPasswordActivity starts GetConfService, which is run by hand to fetch the bound
        // phone.
        runService(GetConfService.class);
        waitFor("methods", () -> text(forgot, R.id.tv_bind_info).equals(forgot.getString(R.string.pass_bind_tip) + "138****0001"));
        click(forgot, R.id.btn_send_code);
        waitFor("sent", () -> forgot.getString(R.string.toast_send_code_success).equals(ShadowToast.getTextOfLatestToast()));
        type(forgot, R.id.et_reset_code, gateway.lastCode("alice"));
        click(forgot, R.id.btn_next);
        PasswordActivity set = open(PasswordActivity.class);
        // Kept to detect that HomeActivity replaces its user_info after the reset.
        Object shown = home.user_info;
        type(set, R.id.new_password, "Alice2025x");
        type(set, R.id.confirm_password, "Alice2025x");
        click(set, R.id.pass_save);
        waitFor("reset", () -> set.getString(R.string.info_reset_pass_success).equals(message()));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success alert closes both the set screen and the change screen it came
        // from.
        assertTrue(set.isFinishing() && change.isFinishing());
        waitFor("OTP page refreshed", () -> home.user_info != shown);
    }

    @Test
    public void loginStepsRouteByReqCode() {
        LoginActivity login = Device.firstStart();
        fill(login, "erin", "Erin@2024");
        click(login, R.id.login_btn);
        // the AV step (2) is answered by logging in again with virus=1; the gateway then asks for Lanxin (6)
        Intent ask = started(BindActivity.class);
        assertEquals(6, ask.getIntExtra("req_code", 0));
        assertEquals("请输入蓝信中收到的验证码", ask.getStringExtra("lanxin_hint"));
        // Req codes 3 and 4 arrive without their data, and both report the missing auth data.
        for (int step = 3; step <= 4; step++) {
            SPSecIDUserInfo info = new SPSecIDUserInfo();
            info.req_code = step;
            processLoginMsg(login, info, 0);
            assertEquals(login.getString(R.string.sporatl_authData_miss), message());
        }
        // An error with null info shows the error text for its code; this code gets no
        // forgot-password button, unlike the wrong-password answer.
        processLoginMsg(login, null, 0x11000431);
        assertEquals(ErrorBox.getError(0x11000431), message());
        assertFalse(latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
    }

    @Test
    public void passwordChecksInOrder() {
        // The limits are inclusive, as the cases show: 7 and 21 characters fail, while 8 and 20
        // pass.
        SPPasswordPolicy policy = new SPPasswordPolicy();
        policy.minLen = 8;
        policy.maxLen = 20;
        PasswordActivity pw = Device.start(new Intent(Device.app(), PasswordActivity.class)
                .putExtra("init_pass", true).putExtra("pass_policy", policy));
        String[][] cases = { // old, new, confirm, message (null: accepted)
                {"", "Abcdefg1", "Abcdefg1", "old_pass_null"},
                {"old", "", "Abcdefg1", "new_pass_null"},
                {"old", "Abcdefg1", "", "comfirm_pass_null"},
                {"old", "Abcdefg1", "Abcdefg2", "new_pass_dismatch"},
                {"old", "Abcdef1", "Abcdef1", "pass_len_invalid"},
                {"old", "Abcdefghij0123456789X", "Abcdefghij0123456789X", "pass_len_invalid"},
                {"old", " Abcdefg1 ", "Abcdefg1", null},
                {"old", "Abcdefghij0123456789", "Abcdefghij0123456789", null},
        };
        // Each row fails only the check it names, because the fields checked before it are valid,
        // so the rows follow the check order.
        for (String[] c : cases) {
            type(pw, R.id.old_password, c[0]);
            type(pw, R.id.new_password, c[1]);
            type(pw, R.id.confirm_password, c[2]);
            AlertDialog before = latestAlert();
            // pass_check_ok is private and called by reflection; a refusal shows an alert with the
            // text of the named string resource.
            boolean ok = ReflectionHelpers.callInstanceMethod(pw, "pass_check_ok");
            ShadowLooper.idleMainLooper();
            // The spaced case passes, so the spaces around " Abcdefg1 " are not counted against
            // the confirmation.
            assertEquals(c[1], c[3] == null, ok);
            if (!ok) {
                int id = pw.getResources().getIdentifier(c[3], "string", pw.getPackageName());
                assertEquals(pw.getString(id), message());
                // The alert is dismissed so that the next case reads a fresh one.
                press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
            } else {
                // An accepted entry shows no new alert.
                assertSame(before, latestAlert());
            }
        }
    }

    // ------------------------------------------------------------ helpers

    private static String message() {
        AlertDialog d = latestAlert();
        // null when no alert has been shown, and the waitFor conditions treat that as a mismatch.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills the four login fields for the test gateway, typing an empty password as it is.
     */
    private void fill(LoginActivity login, String user, String password) {
        type(login, R.id.addr_et, "127.0.0.1");
        type(login, R.id.port_et, String.valueOf(gateway.port()));
        type(login, R.id.user_et, user);
        type(login, R.id.passwd_et, password);
    }

    private static void changePassword(PasswordActivity screen, String old, String password) {
        type(screen, R.id.old_password, old);
        type(screen, R.id.new_password, password);
        type(screen, R.id.confirm_password, password);
        click(screen, R.id.pass_save);
        // The success alert appears after the gateway answers, and confirming it must finish the
        // screen.
        waitFor("password changed", () -> screen.getString(R.string.chang_pass_ok).equals(message()));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    /** The last start of an activity of class cls, waited for (starts of other classes are passed over). */
    private static Intent started(Class<? extends Activity> cls) {
        // A one-element array lets the lambda keep its find across polls.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            // Each poll takes recorded starts until one matches; starts of other classes are
            // consumed and cannot be found again.
            for (Intent i; found[0] == null && (i = shadowOf(Device.app()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits for a start of cls and builds that activity from the recorded intent.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        return Device.start(started(cls));
    }

    /** Runs the last started service of class cls, as the system would. */
    private static void runService(Class<? extends Service> cls) {
        // Recorded service starts are consumed until one for cls is found.
        Intent i;
        do {
            i = shadowOf(Device.app()).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(cls.getName()));
        // create followed by startCommand with flags 0 and start id 1 imitates a start by the
        // system.
        Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    /** The address screen's request, answered by the gateway: the login screen it goes on to. */
    private static LoginActivity fetchConfig(LoginGetConfig config) {
        runService(GetConfService.class);
        // The address screen finishes once the service's answer reaches it.
        waitFor("config", config::isFinishing);
        return open(LoginActivity.class);
    }

    private static void processLoginMsg(LoginActivity login, SPSecIDUserInfo info, int errcode) {
        // processLoginMsg is private; naming the parameter classes lets info be null.
        ReflectionHelpers.callInstanceMethod(login, "processLoginMsg",
                ClassParameter.from(SPSecIDUserInfo.class, info), ClassParameter.from(int.class, errcode));
        // Idling lets the alert post before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> accounts() {
        List<String> names = new ArrayList<>();
        // Reads the user table directly, ordered by id.
        try (Cursor c = Tools.getSQLite(Device.app()).getReadableDatabase().rawQuery("select username from user order by id", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static void consentGiven() {
        // Only the launch flag is set, and standard_choseInfo stays unset.
        Device.app().getSharedPreferences(Device.app().getPackageName() + "_choseInfo", 0).edit()
                .putString("standard_launchInfo", "1").commit();
    }
}
