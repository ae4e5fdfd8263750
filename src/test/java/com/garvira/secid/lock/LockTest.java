/*
 * Robolectric tests of the gesture lock and face unlock on HomeActivity, driven as on a phone.
 * login installs the release build, grants the permissions the login screen asks for, logs in
 * against the Gateway and keeps the HomeActivity controller in home. Every screen is built through
 * open and recorded in running. toBackgroundAndBack destroys every recorded screen except home,
 * then stops and restarts home, which is when the tests expect the lock or the face check to
 * appear. next follows the last activity a screen started, while press and answer drive on-screen
 * buttons and face-result broadcasts.
 */
package com.garvira.secid.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.garvira.secid.Device;
import com.garvira.secid.R;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.utils.LivenessCapture2;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.sportal.sdk.gesture.SPGestureData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.Gateway;

/** J22 gesture lock and J23 face unlock. Activities are kept started as on a phone, so the app can go to the background. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Started fresh in setUp for each test and stopped in tearDown.
     */
    private Gateway gateway;
    /**
     * Every controller built by open, in build order; the background helpers stop and destroy
     * these, so a screen only takes part if it was opened through open.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * HomeActivity's controller from login; toBackgroundAndBack keeps it while it destroys the
     * rest.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void gestureIsSetAndAskedForOnReturn() {
        // frank's account has the gesture policy on, so a pattern is set up right after login;
        // alice's has it off.
        HomeActivity h = login("frank", "Frank@2024");
        // after login: no pattern yet, so it is set, drawn twice
        assertEquals("请再次绘制手势密码", Device.drawPattern("1235"));
        Device.drawPattern("1235");
        assertFalse(SPGestureControl.isPopuping());
        // Settings → gesture password
        Device.click(h, R.id.tab_more);
        Device.click(h, R.id.gesture_linear);
        // Changing the pattern from Settings also takes two equal drawings, and 2589 replaces
        // 1235.
        Device.drawPattern("2589");
        Device.drawPattern("2589");
        assertFalse(SPGestureControl.isPopuping());

        toBackgroundAndBack();
        assertTrue("the lock covers the OTP", SPGestureControl.isPopuping());
        assertEquals("手势密码错误，还可以输入9次", Device.drawPattern("1235"));
        // The old pattern has just cost one try; the new one unlocks without finishing the screen.
        Device.drawPattern("2589");
        assertFalse(SPGestureControl.isPopuping());
        assertFalse(h.isFinishing());
        Device.click(h, R.id.tab_home);
        // Idle time lets the token digits be filled in before they are read.
        Device.idle(1500);
        // The six digit views are joined and checked by the gateway, so the unlocked screen must
        // show a valid OTP for frank.
        StringBuilder otp = new StringBuilder();
        for (int id : new int[]{R.id.token_number1, R.id.token_number2, R.id.token_number3,
                R.id.token_number4, R.id.token_number5, R.id.token_number6}) {
            otp.append(Device.text(h, id));
        }
        assertTrue(otp.toString(), gateway.verifyOtp("frank", otp.toString()));
    }

    @Test
    public void settingsSayGestureOffWhenThePolicyIsOff() {
        HomeActivity h = login("alice", "Alice@2024");
        Device.click(h, R.id.tab_more);
        // With the policy off the Settings row is hidden, yet a click on it still shows the
        // gesture_off message and no lock.
        assertEquals(View.GONE, h.findViewById(R.id.gesture_linear).getVisibility());
        Device.click(h, R.id.gesture_linear);
        assertEquals(h.getString(R.string.gesture_off), message());
        assertFalse(SPGestureControl.isPopuping());
    }

    @Test
    public void patternsMustMatchAndWrongOnesCountAgainstTheLimit() {
        login("frank", "Frank@2024");
        Device.drawPattern("1235");
        // A second drawing that differs restarts setup, so 1478 is then taken as a new first
        // drawing and asked for again.
        assertEquals("两次绘制不一致，请重新绘制", Device.drawPattern("1236"));
        assertEquals("请再次绘制手势密码", Device.drawPattern("1478"));
        Device.drawPattern("1478");
        assertFalse(SPGestureControl.isPopuping());

        // the app started again: asked for at start, with HomeActivity's limit of 10
        for (ActivityController<? extends Activity> c : running) {
            // Destroying every controller and building a fresh HomeActivity imitates a new app
            // start.
            c.pause().stop().destroy();
        }
        running.clear();
        HomeActivity h = open(new Intent(Device.app(), HomeActivity.class), HomeActivity.class);
        Device.waitFor("the lock", SPGestureControl::isPopuping);
        // Wrong drawings count the remaining tries down from 9 to 1; the tenth closes the lock and
        // finishes the guarded HomeActivity.
        for (int left = 9; left > 0; left--) {
            assertEquals("手势密码错误，还可以输入" + left + "次", Device.drawPattern("9874"));
        }
        Device.drawPattern("9874");
        assertFalse(SPGestureControl.isPopuping());
        assertTrue("the guarded screen is left", h.isFinishing());
    }

    @Test
    public void faceIsRegisteredAndVerifiedOrTheGestureUsed() {
        HomeActivity h = login("frank", "Frank@2024");
        Device.drawPattern("1235");
        Device.drawPattern("1235");
        // With the camera already granted, the face row goes straight to LivenessCapture2 for
        // registration.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        Device.click(h, R.id.tab_more);
        Device.click(h, R.id.face_linear);
        LivenessCapture2 face = next(h);
        // The capture button registers the face, closes the capture screen and turns the face
        // switch on.
        press(face, "拍照");
        assertTrue(face.isFinishing());
        assertTrue(h.findViewById(R.id.img_face_id).isSelected());
        assertTrue(SPGestureData.hasFaceAuth(h));

        // back: the face is asked for instead of the gesture, and unlocks
        toBackgroundAndBack();
        assertFalse(SPGestureControl.isPopuping());
        // With a face registered, the return opens LivenessCapture2 with the face-auth action
        // instead of the gesture lock.
        face = next(h);
        assertEquals("action.start.face.auth", face.getIntent().getAction());
        press(face, "开始识别");
        // A successful match starts no further screen.
        assertNull("no second try", shadowOf(h).getNextStartedActivity());
        assertFalse(SPGestureControl.isPopuping());
        assertFalse(h.isFinishing());

        // or the user falls back to the gesture
        toBackgroundAndBack();
        // The fallback button in the face screen raises the gesture lock, which the stored pattern
        // then closes.
        press(next(h), "使用手势密码");
        assertTrue(SPGestureControl.isPopuping());
        Device.drawPattern("1235");
        assertFalse(SPGestureControl.isPopuping());
        assertFalse(h.isFinishing());
    }

    @Test
    public void homeHandlesEachFaceResult() {
        HomeActivity h = login("frank", "Frank@2024");
        Device.drawPattern("1235");
        Device.drawPattern("1235");
        Device.click(h, R.id.tab_more);
        // the camera request interrupted (no result): the switch stays off
        Device.click(h, R.id.face_linear);
        // The screen has asked for the camera; an empty results array reports an interrupted
        // request, which must leave the switch off.
        ShadowActivity.PermissionsRequest asked = shadowOf(h).getLastRequestedPermission();
        h.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertFalse(h.findViewById(R.id.img_face_id).isSelected());
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        Device.click(h, R.id.face_linear);
        // registration left with back: the switch goes off again
        LivenessCapture2 face = next(h);
        // The switch turns on as soon as registration starts; backing out of LivenessCapture2
        // turns it off and stores no face.
        assertTrue(h.findViewById(R.id.img_face_id).isSelected());
        face.onBackPressed();
        Device.idle(10);
        assertFalse(h.findViewById(R.id.img_face_id).isSelected());
        assertFalse(SPGestureData.hasFaceAuth(h));
        Device.click(h, R.id.face_linear);
        press(next(h), "拍照");
        assertTrue(SPGestureData.hasFaceAuth(h));

        // a failed match asks for the face again; an answer for another screen is ignored
        toBackgroundAndBack();
        // A RESULT_AUTH broadcast with tipscode 1 and this screen's hashCode is the failed match,
        // and it opens the face screen again.
        answer(next(h), LivenessCapture2.RESULT_AUTH, 1, h.hashCode());
        face = next(h);
        assertEquals("action.start.face.auth", face.getIntent().getAction());
        // A hashcode one off from h.hashCode() addresses another screen, so even the
        // switch-to-gesture result must not raise the lock.
        answer(face, LivenessCapture2.RESULT_SWITCH_GESTURE, 0, h.hashCode() + 1);
        assertFalse(SPGestureControl.isPopuping());
        // verification left with back falls back to the gesture
        face.onBackPressed();
        Device.idle(10);
        assertTrue(SPGestureControl.isPopuping());
    }

    // ---- the phone ----

    @SuppressWarnings("unchecked")
    private HomeActivity login(String user, String password) {
        // Each login starts from a fresh release install, where HomeActivity with no account goes
        // on to LoginActivity.
        Device.installRelease();
        LoginActivity login = next(open(new Intent(Device.app(), HomeActivity.class), HomeActivity.class));
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The negative button of the first alert is the one that accepts it, as the consent test
        // in the login tests shows.
        Device.press(Device.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        Device.type(login, R.id.addr_et, "127.0.0.1");
        Device.type(login, R.id.port_et, String.valueOf(gateway.port()));
        Device.type(login, R.id.user_et, user);
        Device.type(login, R.id.passwd_et, password);
        Device.click(login, R.id.login_btn);
        // LoginActivity finishes once the gateway has answered, and only then is HomeActivity
        // started.
        Device.waitFor("login", login::isFinishing);
        HomeActivity h = next(login);
        // next opened HomeActivity through open, so its controller is the last one in running.
        home = (ActivityController<HomeActivity>) running.get(running.size() - 1);
        return h;
    }

    private <T extends Activity> T open(Intent intent, Class<T> cls) {
        // setup takes the activity through create, start and resume; idling then lets its posted
        // work run.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        running.add(c);
        Device.idle(10);
        return c.get();
    }

    /** The activity the given one started last (an implicit intent is resolved as the system would). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the recorded start, so each start can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(Device.app().getPackageManager()));
        }
        try {
            return open(intent, (Class<T>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every screen stops (the app goes to the background), then HomeActivity comes back. */
    private void toBackgroundAndBack() {
        // home is only stopped and restarted, so the same HomeActivity instance goes through
        // restart and resume, after which the tests expect the lock or face screen.
        for (ActivityController<? extends Activity> c : running) {
            if (c != home) {
                c.pause().stop().destroy();
            }
        }
        running.clear();
        running.add(home);
        home.pause().stop();
        Device.idle(10);
        home.restart().resume();
        Device.idle(700);
    }

    private static void press(Activity a, String button) {
        ArrayList<View> found = new ArrayList<>();
        // Views are found by their shown text and the first match is clicked, so the text must be
        // unique on the screen.
        a.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Device.idle(700);
    }

    private static void answer(Activity face, int code, int tipscode, int hashcode) {
        // Sends the local broadcast the face screen uses to report its result; hashcode names the
        // screen the result is meant for.
        LocalBroadcastManager.getInstance(face).sendBroadcast(new Intent("face.result.back")
                .putExtra("arg_code", code).putExtra("tipscode", tipscode).putExtra("hashcode", hashcode));
        Device.idle(700);
    }

    private static String message() {
        // Reads the message of the latest alert, which must exist.
        return ((TextView) Device.latestAlert().findViewById(android.R.id.message)).getText().toString();
    }
}
