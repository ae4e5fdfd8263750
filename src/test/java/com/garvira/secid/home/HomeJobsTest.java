/*
 * Drives the logged-in home screen against a local gateway that is started fresh for each test and
 * stopped after it. The tests cover the OTP page with its countdown, masking and refresh service,
 * and switching, adding and logging out accounts. They also cover managing accounts, devices and
 * SDK app bindings in their list screens, and clearing all data. Shared helpers read the six digit
 * views as one code, pick popup menu entries by their text, swipe a list row to reveal its delete
 * slider, and hold a delete's background task so it can run on a real thread. On-screen codes are
 * checked by asking the gateway whether they verify, not against fixed values.
 */
package com.garvira.secid.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.secid.Device;
import com.garvira.secid.R;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.activity.LoginGetConfig;
import com.garvira.secid.model.SQLiteAccount;
import com.garvira.secid.model.SQLiteAppBind;
import com.garvira.secid.model.SQLitePushHistory;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.sdk.gesture.SPGestureData;
import com.garvira.sportal.secid.SPSecIDAppInfo;
import com.garvira.sportal.secid.SPSecIDSessionBox;
import com.garvira.sportal.secid.SPSecIDUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Gateway;

/** J8-J10, J20, J21, J26: the OTP page, accounts, devices, SDK app bindings and clearing data. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Some tests stop and restart the gateway and store the replacement here, so that the teardown
     * stops the running one.
     */
    private Gateway gw;

    @Before
    public void up() throws Exception {
        gw = Gateway.start(0);
    }

    @After
    public void down() {
        gw.stop();
    }

    /**
     * The code is spread over six views, one per digit; joined in order they give the six-digit
     * string.
     */
    static String code(Activity home) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.token_number1, R.id.token_number2, R.id.token_number3,
                R.id.token_number4, R.id.token_number5, R.id.token_number6}) {
            sb.append(Device.text(home, id));
        }
        return sb.toString();
    }

    static void idle(long seconds) {
        // Advances the paused main looper's clock by the given seconds, running whatever falls due
        // in that time.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static SPSecIDUID active() {
        return Tools.getActiveUser(Device.app());
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the target,
        // or null if there is none.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Picks an entry of the OTP page's account menu. */
    static void menu(HomeActivity home, String item) {
        Device.click(home, R.id.account_img);
        View v = find(shadowOf(Device.app()).getLatestPopupWindow().getContentView(), item);
        // The match may be a label inside a clickable row, so the walk climbs to the first
        // ancestor with a click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static HomeActivity addAccount(HomeActivity home, Gateway gw, String user, String password) {
        menu(home, "添加用户");
        LoginActivity login = Device.next(home);
        home.finish(); // the new home screen replaces it (FLAG_ACTIVITY_CLEAR_TOP)
        return Device.login(login, gw, user, password);
    }

    /** Opens the Settings tab and taps a row. */
    static void settings(HomeActivity home, int row) {
        Device.click(home, R.id.tab_more);
        Device.click(home, row);
    }

    /** The message of the alert showing now. */
    static String alert() {
        return ((TextView) Device.latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    /** Swipes a list row open and taps the slider it shows; returns the confirmation asked. */
    static String swipeDelete(ListView list, int position, int slider) {
        View row = list.getChildAt(position);
        long t = SystemClock.uptimeMillis();
        // The gesture starts 5 px inside the row's right edge at half height and drags to x = 0, a
        // leftward swipe across the row.
        float x = row.getWidth() - 5, y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 0, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 0, y, 0));
        // The looper runs for 300 ms after the gesture before the slider must be visible.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View s = row.findViewById(slider);
        assertEquals(View.VISIBLE, s.getVisibility());
        s.performClick();
        ShadowLooper.idleMainLooper();
        return alert();
    }

    /** Confirms a delete ("是") with its background part held, then runs that part on a thread of its own. */
    static void confirmDelete(ListView list) throws InterruptedException {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started while the button is pressed is queued in held instead of
        // running; the finally block restores the executor even if the press throws.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Each held task runs on a thread of its own and is joined before the next one starts, so
        // the work runs off the main thread but in order.
        for (Runnable r : held) {
            Thread t = new Thread(r);
            t.start();
            t.join();
        }
        // the list view is never behind the adapter it shows (its next layout would throw)
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    static int rowMark(ListView list, int position) {
        // The account_img view in each row serves as its mark; its visibility tells which row is
        // the current one.
        return list.getChildAt(position).findViewById(R.id.account_img).getVisibility();
    }

    /** Hands a finished screen's result to the home screen that started it for one. */
    static void result(HomeActivity home, Intent request, Activity from) {
        // No result data is passed, only the code the finished screen set.
        shadowOf(home).receiveResult(request, shadowOf(from).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    static int rows(String table) {
        // a connection of its own: the app closes its shared one after some writes
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getDatabasePath("secid_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    /** The screen the given one went on to. */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static boolean online() {
        // A missing flag counts as online, so only an explicit false means logged out.
        return Device.app().getSharedPreferences("login", 0).getBoolean("is_online", true);
    }

    @Test
    public void j10OtpPageWithOfflineOtp() throws Exception {
        // Another device is logged in on the gateway first, so the account has one besides this
        // phone.
        gw.loginDevice("alice", "Alice@2024", "phone-b", "Pixel 8");
        HomeActivity home = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
        String first = code(home);
        // Whether the code is right is decided by the gateway, because the valid code changes with
        // time.
        assertTrue(first, first.matches("\\d{6}") && gw.verifyOtp("alice", first));
        assertTrue(Device.text(home, R.id.timeup_tv).matches("动态口令剩余时间：\\d+s"));
        Device.click(home, R.id.copy_otp_tv);
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板：" + first, ShadowToast.getTextOfLatestToast());

        // the countdown runs down with the clock, then the next period's code shows
        long end = System.currentTimeMillis() + 32000;
        // The code follows the real clock, so the loop sleeps in real time while idling the
        // looper, for at most 32 seconds.
        while (code(home).equals(first) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertNotEquals(first, code(home));
        assertTrue(gw.verifyOtp("alice", code(home)));

        // opened again: RefreshService refreshes the account at start (the new device shows)
        gw.loginDevice("alice", "Alice@2024", "phone-c", "Pixel 9");
        home.finish();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity again = screen.get();
        idle(2);
        // The refresh runs in the background, so the test polls until it reports success and the
        // app holds three devices.
        Device.waitFor("refresh at start", () -> again.refresh_success && Tools.getApp(again).device_list.size() == 3);
        assertTrue(gw.verifyOtp("alice", code(again)));

        // away from the screen the code is masked; back, it shows again
        screen.pause();
        idle(1);
        // While the screen is paused, the page shows a fixed placeholder instead of the code.
        assertEquals("888888", code(again));
        screen.resume();
        idle(2);
        assertTrue(gw.verifyOtp("alice", code(again)));

        // an hour later it refreshes again; the gateway is down now, offline OTP goes on
        gw.stop();
        // An hour of looper time triggers the next refresh, which now fails.
        idle(3600);
        Device.waitFor("hourly refresh", () -> "网络连接失败".equals(Device.text(again, R.id.waitting_msg_tv)));
        // Unlike the failure in j10NetworkErrorAndRetry, the page is not covered here, and a code
        // 31 s later still verifies, computed with no gateway.
        assertEquals(View.GONE, again.findViewById(R.id.white_cover).getVisibility());
        idle(31);
        assertTrue(gw.verifyOtp("alice", code(again)));
    }

    /** Opened from a push notification, the OTP page lets go of the refresh service when it closes. */
    @Test
    public void j10OpenedFromANotification() {
        Device.login(Device.firstStart(), gw, "alice", "Alice@2024").finish();
        // The isNotify extra marks a start from a push notification.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Device.app(), HomeActivity.class).putExtra("isNotify", true)).setup();
        Device.waitFor("refresh at start", () -> c.get().refresh_success);
        // The service connection is read from a private field so it can be looked for among the
        // unbound ones after destroy.
        Object connection = ReflectionHelpers.getField(c.get(), "refreshConnecting");
        c.pause().stop().destroy();
        assertTrue(shadowOf(Device.app()).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void j10NetworkErrorAndRetry() throws Exception {
        HomeActivity home = Device.login(Device.firstStart(), gw, "grace", "Grace@2024");
        // The port is kept so the gateway can come back on the same address the app stored.
        int port = gw.port();
        gw.stop();
        idle(3600);
        Device.waitFor("hourly refresh fails", () -> "网络连接失败".equals(Device.text(home, R.id.waitting_msg_tv)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.white_cover).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.retry_btn).getVisibility());

        gw = gw.restart(port);
        idle(30); // the retry countdown
        Device.waitFor("retry", () -> home.refresh_success);
        assertEquals(View.GONE, home.findViewById(R.id.white_cover).getVisibility());
        assertTrue(gw.verifyOtp("grace", code(home)));
    }

    @Test
    public void j8SwitchAddAndLogOut() {
        HomeActivity alice = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
        HomeActivity home = addAccount(alice, gw, "grace", "Grace@2024");
        // After adding, the new account is the active one; the name line shows its display name
        // and host on two lines.
        assertEquals("高洁\n127.0.0.1", Device.text(home, R.id.username_tv));

        // The menu lists stored accounts by display name, and picking one switches to it.
        menu(home, "张丽");
        Device.waitFor("switch", () -> home.refresh_success && "alice".equals(active().username));
        assertEquals("张丽\n127.0.0.1", Device.text(home, R.id.username_tv));
        assertTrue(gw.verifyOtp("alice", code(home)));

        // Settings: log out with another account stored, then switch to it
        settings(home, R.id.exit_linear);
        assertEquals("确定退出登录吗？", alert());
        // In this dialog the negative button confirms.
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog pick = Device.latestAlert();
        // The picker offers only the other stored account, whose label starts with its username.
        assertEquals(1, pick.getListView().getCount());
        assertTrue(pick.getListView().getAdapter().getItem(0).toString().startsWith("grace"));
        Device.press(pick, DialogInterface.BUTTON_NEGATIVE); // "是"
        Device.waitFor("switch", () -> home.refresh_success && "grace".equals(active().username));
        assertTrue(gw.verifyOtp("grace", code(home)));

        // the last account logs out to the login screen
        Device.waitFor("alice logged out", () -> Tools.getApp(home).user_list.size() == 1);
        settings(home, R.id.exit_linear);
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // With no account left, logging out opens the login screen and clears the online flag.
        assertEquals(LoginActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
        assertTrue(!online());
    }

    @Test
    public void j9UserManagement() throws Exception {
        HomeActivity home = addAccount(Device.login(Device.firstStart(), gw, "alice", "Alice@2024"), gw, "grace", "Grace@2024");
        settings(home, R.id.user_linear);
        // Peeking keeps the request intent for result() without taking it off the queue.
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity users = Device.next(home);
        ListView list = users.findViewById(R.id.user_listview);
        assertEquals(2, list.getChildCount());
        assertEquals("张丽", rowText(list, 0, R.id.account_name));
        assertEquals("127.0.0.1:" + gw.port(), rowText(list, 0, R.id.account_addr));
        // The account added last, now active, is the marked row.
        assertEquals(View.INVISIBLE, rowMark(list, 0));
        assertEquals(View.VISIBLE, rowMark(list, 1));

        Device.click(users, R.id.add_user_linear);
        Intent add = shadowOf(users).getNextStartedActivity();
        assertEquals(LoginGetConfig.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("isAddUser", false));

        assertEquals("确定删除吗？", swipeDelete(list, 0, R.id.user_slider));
        confirmDelete(list);
        // The delete completes in the background, so the list is polled until it shrinks.
        Device.waitFor("deleted", () -> list.getChildCount() == 1);
        assertEquals("高洁", rowText(list, 0, R.id.account_name));

        Device.click(users, R.id.logout_linear);
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(users.isFinishing());
        // The users screen finishes after logging out, and its result sends the home screen on to
        // login.
        result(home, request, users);
        assertEquals(LoginActivity.class.getName(), started(home));
        assertTrue(!online());
    }

    @Test
    public void j20DeviceManagement() throws Exception {
        gw.loginDevice("alice", "Alice@2024", "phone-b", "Pixel 8");
        HomeActivity home = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
        settings(home, R.id.device_linear);
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity devices = Device.next(home);
        ListView list = devices.findViewById(R.id.device_listview);
        assertEquals(2, list.getChildCount());
        assertEquals("Pixel 8", rowText(list, 0, R.id.account_name));
        assertEquals("Android 14", rowText(list, 0, R.id.account_addr));
        // Only this phone's row shows the mark; the other device's mark is gone, not just hidden.
        assertEquals(View.GONE, rowMark(list, 0));
        assertEquals(View.VISIBLE, rowMark(list, 1));

        assertEquals("确定解绑设备 Pixel 8（Android 14）吗？", swipeDelete(list, 0, R.id.user_slider));
        confirmDelete(list);
        Device.waitFor("unbound", () -> list.getChildCount() == 1);
        // This phone is the one row left, and its prompt warns that unbinding it forces a new
        // login.
        assertTrue(swipeDelete(list, 0, R.id.user_slider).endsWith("是当前设备，解绑后需要重新登录，确定解绑吗？"));
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // Unbinding this phone finishes the devices screen in the background.
        Device.waitFor("this phone unbound", devices::isFinishing);
        result(home, request, devices);
        assertEquals(LoginActivity.class.getName(), started(home));
        assertTrue(!online());
    }

    @Test
    public void j21SdkAppBindings() throws Exception {
        HomeActivity home = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
        // what apps calling through the SDK leave behind
        SQLiteAppBind binds = new SQLiteAppBind(Tools.getSQLite(home));
        // Each app is installed with a label so the list can show a name, then bound to the active
        // account.
        for (String[] app : new String[][]{{"com.example.mail", "企业邮箱"}, {"com.example.chat", "企业聊天"}}) {
            PackageInfo p = new PackageInfo();
            p.packageName = app[0];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = app[0];
            p.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(home.getPackageManager()).installPackage(p);
            binds.insert(app[0], active());
        }

        settings(home, R.id.appbind_linear);
        Activity apps = Device.next(home);
        ListView list = apps.findViewById(R.id.bind_listview);
        // The bindings list fills in after the screen opens, so its row count is polled.
        Device.waitFor("bindings", () -> list.getChildCount() == 2);
        assertEquals("企业邮箱", rowText(list, 0, R.id.app_name));
        assertEquals("关联账号：alice", rowText(list, 0, R.id.app_account));

        assertEquals("确定删除吗？", swipeDelete(list, 0, R.id.associate_slider));
        confirmDelete(list);
        Device.waitFor("deleted", () -> list.getChildCount() == 1);
        // The database row is gone too, not only the list row.
        assertNull(binds.query("com.example.mail"));
        assertEquals("com.example.chat", binds.query_all().get(0).package_name);
    }

    @Test
    public void j26ClearData() {
        HomeActivity home = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
        // Seeds a row in each table the clear must empty, a second stored account, and face auth
        // switched on in both the prefs and the app state.
        SPSecIDAppInfo crm = new SPSecIDAppInfo();
        crm.appid = "crm";
        crm.account_name = "alice.crm";
        new SQLiteAccount(Tools.getSQLite(home)).insert(crm, "alice");
        new SQLiteAppBind(Tools.getSQLite(home)).insert("com.example.mail", active());
        new SQLitePushHistory(Tools.getSQLite(home)).insert("alice", "127.0.0.1", gw.port(), "[]", 1);
        SPSecIDUID bob = HomeRulesTest.uid("bob", "127.0.0.1", gw.port(), "1");
        bob.upass = "sealed";
        new SQLiteUser(Tools.getSQLite(home)).insert(bob); // another stored account
        SPGestureData.setFaceAuth(home, true);
        Tools.getApp(home).face_auth_on = true;
        // Waits until both account rows are in the table, counted over a separate connection.
        Device.waitFor("accounts stored", () -> rows("user") == 2);

        settings(home, R.id.clear_data_linear);
        assertEquals("确定清空所有数据吗？", alert());
        // In this dialog the positive button confirms.
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_POSITIVE); // "是"
        assertEquals(LoginGetConfig.class.getName(), started(home));
        assertTrue(home.isFinishing());
        // All four tables are counted through fresh connections, and their rows must sum to zero.
        Device.waitFor("cleared", () -> rows("user") + rows("account_info") + rows("app_bind") + rows("push_msg") == 0);
        // The active session is dropped as well.
        Device.waitFor("logged out", () -> SPSecIDSessionBox.instance().get(active(), true) == null);
        assertTrue(home.getSharedPreferences("sp_gesture", 0).getAll().isEmpty());
        assertTrue(!Tools.getApp(home).face_auth_on);
        // No active account id is left in the login prefs.
        assertTrue(!home.getSharedPreferences("login", 0).contains("active_uid"));
    }
}
