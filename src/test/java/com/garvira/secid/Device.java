package com.garvira.secid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.model.RefreshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.Gateway;

/** The phone the tests use: installs the package, runs the screens the user would, waits for them. */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs this package signed with the release certificate (its public part, as the project holds it). */
    public static void installRelease() {
        install(Base64.decode(SPSystemUtil.RELEASE_CERT, Base64.DEFAULT));
    }

    public static void install(byte[] certificate) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
        // what the system does on bindService: creates the service and hands on its binder
        RefreshService refresh = Robolectric.buildService(RefreshService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RefreshService.class), refresh.onBind(new Intent()));
    }

    /** Runs the main looper, letting background work (the gateway's answers) come in, until done. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity an intent names, as the system would. */
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T a = (T) Robolectric.buildActivity(cls, intent).setup().visible().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the given one started last, started. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        return start(intent);
    }

    public static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** First start of the app: HomeActivity goes on to the login screen, consent given, permissions granted. */
    public static LoginActivity firstStart() {
        installRelease();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LoginActivity login = next(home);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AlertDialog consent = latestAlert();
        assertNotNull("consent dialog", consent);
        press(consent, DialogInterface.BUTTON_NEGATIVE); // "同意" sits in the negative slot
        return login;
    }

    /** Logs user in on the login screen; returns the HomeActivity it goes on to. */
    public static HomeActivity login(LoginActivity login, Gateway gateway, String user, String password) {
        type(login, R.id.addr_et, "127.0.0.1");
        type(login, R.id.port_et, String.valueOf(gateway.port()));
        type(login, R.id.user_et, user);
        type(login, R.id.passwd_et, password);
        click(login, R.id.login_btn);
        waitFor("login", login::isFinishing);
        HomeActivity home = next(login);
        assertEquals(user, com.garvira.secid.utils.Tools.getActiveUser(home).username);
        return home;
    }

    /** Lets the main looper's clock run for ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws a pattern on the gesture lock (points tapped, then "确定"); returns the message it shows then. */
    public static String drawPattern(String pattern) {
        idle(700);
        View lock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        for (char c : pattern.toCharArray()) {
            lock.findViewsWithText(found, String.valueOf(c), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.remove(found.size() - 1).performClick();
        }
        lock.findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(700);
        ViewGroup root = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }
}
