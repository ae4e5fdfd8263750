/*
 * Tests push requests from gateway to phone and back. One path uses PullService's channel:
 * HomeActivity starts the service after 3 s, the gateway then has a subscriber, and a raised push
 * produces notification 343 and PushActivity. Confirming the push is recorded as allowed at the
 * gateway. In another path the push is pending at login, its screen is closed without an answer,
 * the gateway records a denial, and the history lists it as unhandled. The last test calls the
 * expiry check, the JSON parsing and the 50-row history directly.
 */
package com.garvira.secid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.PushActivity;
import com.garvira.secid.activity.PushHistoryActivity;
import com.garvira.secid.model.PullService;
import com.garvira.secid.model.PushData;
import com.garvira.secid.model.PushHistory;
import com.garvira.secid.model.SQLitePushHistory;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.secid.SPSecIDUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Gateway gateway;
    /**
     * Kept so that tearDown destroys the service before it stops the gateway.
     */
    private ServiceController<PullService> pull;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(0);
    }

    @After
    public void tearDown() {
        if (pull != null) {
            pull.destroy();
        }
        gateway.stop();
    }

    /** The next activity of the given class that was started, letting the clock run until it is. */
    private static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        // Each pass runs the main looper's clock another 100 ms and drains the queue of started
        // activities. Activities of other classes are dropped, and the loop stops at the first
        // activity of cls.
        Device.waitFor(cls.getSimpleName(), () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Intent i; found[0] == null && (i = shadowOf(Device.app()).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent().getClassName().equals(cls.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aPushRaisedAtTheGatewayComesThroughPullServiceAndTheAnswerGoesBack() {
        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // HomeActivity starts PullService after 3 s
        Intent service;
        // Other started services are skipped until PullService's intent comes up.
        do {
            service = shadowOf(Device.app()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(PullService.class.getName()));
        // Flags 0 and start id 1 match a first start of the service.
        pull = Robolectric.buildService(PullService.class, service).create().startCommand(0, 1);
        JobScheduler jobs = (JobScheduler) Device.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Starting the service leaves exactly one pending job.
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The push is raised only after the service has subscribed at the gateway.
        Device.waitFor("push channel", () -> gateway.pushSubscribers() > 0);

        String sid = gateway.raisePush("alice", null, "登录门户网站");
        PushActivity push = Device.start(started(PushActivity.class));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push notification is posted under id 343, on a channel that has to exist on the
        // notification manager.
        Notification n = shadowOf(nm).getNotification(343);
        assertEquals("登录门户网站", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("登录门户网站", Device.text(push, R.id.tv_push_title));
        // The message puts the user with host:port in parentheses, then a line break and the
        // origin.
        assertTrue(Device.text(push, R.id.tv_msg).startsWith("用户alice(127.0.0.1:" + gateway.port() + ")请求登录\n操作来自"));
        Device.click(push, R.id.btn_confirm);
        Device.waitFor("allowed at the gateway", () -> "allowed alice".equals(gateway.result(sid)));
    }

    @Test
    public void aPushLeftUnansweredIsDeniedAndListedInTheHistory() {
        // The push is raised before login, so it is already pending for alice when she logs in. No
        // PullService is started in this test.
        String sid = gateway.raisePush("alice", null, null);
        HomeActivity home = Device.login(Device.firstStart(), gateway, "alice", "Alice@2024");
        ActivityController<PushActivity> push = Robolectric.buildActivity(PushActivity.class, started(PushActivity.class)).setup();
        // The screen is closed without an answer, and the gateway records this as a denial.
        push.pause().stop().destroy();
        Device.waitFor("denied at the gateway", () -> "denied alice".equals(gateway.result(sid)));

        // The "more" tab leads to the push entry, which opens the history screen.
        Device.click(home, R.id.tab_more);
        Device.click(home, R.id.push_linear);
        PushHistoryActivity history = Device.start(started(PushHistoryActivity.class));
        ListView list = history.findViewById(R.id.push_history_listview);
        Device.waitFor("history", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("未处理", ((TextView) row.findViewById(R.id.tv_action)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_message)).getText().toString()
                .startsWith("用户alice(127.0.0.1:" + gateway.port() + ")请求登录\n操作来自Windows"));
    }

    @Test
    public void expiryParsingAndTheFiftyNewestInHistory() {
        long now = System.currentTimeMillis() / 1000;
        // With offset 0, now+10 is still 10 s in the future.
        assertFalse(Tools.isPushExpire(now + 10, 0));
        // The offset is the gateway's clock minus the phone's. An expiry of now+10 is already 20 s
        // past on a clock that is 30 s ahead.
        assertTrue(Tools.isPushExpire(now + 10, 30)); // the gateway's clock is 30 s ahead
        // An expiry of now-10 is past on the phone, but it is still 20 s ahead of a gateway clock
        // that runs 30 s behind.
        assertFalse(Tools.isPushExpire(now - 10, -30));

        SPSecIDUID user = new SPSecIDUID();
        // Parsing stops at 7, the first element that is not an object, so "c" is never read.
        List<PushData> datas = Tools.pushJson2Datas("[{\"sid\":\"a\",\"expires_in\":5,\"hint\":\"h\"},"
                + "{\"sid\":\"b\",\"os\":\"Linux\",\"action\":\"登录\"},7,{\"sid\":\"c\"}]", user);
        assertEquals(2, datas.size()); // stops at the element that is no object
        assertEquals(5, datas.get(0).expires_in);
        assertEquals("h", datas.get(0).push_title);
        // Each entry keeps its raw element in json_message. Parsing that again on its own gives
        // the same fields and the same user object back.
        PushData b = Tools.pushJson2Data(datas.get(1).json_message, user); // as the history reads it
        assertEquals("b", b.sid);
        assertEquals("Linux", b.device_type);
        assertEquals("登录", b.push_action);
        assertEquals(user, b.userinfo);

        SQLitePushHistory h = new SQLitePushHistory(Tools.getSQLite(Device.app()));
        for (int i = 0; i < 53; i++) {
            // The action takes the values 1, 2, 3 in turn.
            h.insert("u" + i, "127.0.0.1", 443, "[]", 1 + i % 3);
        }
        List<PushHistory> all = h.query_all(Device.app());
        // The history keeps the 50 newest of 53 rows, newest first. u52 comes first and u3 last,
        // so u0 to u2 are gone. u52's action is 1 + 52 % 3 = 2.
        assertEquals(50, all.size());
        assertEquals("u52", all.get(0).user);
        assertEquals("u3", all.get(49).user);
        assertEquals(2, all.get(0).action);
    }
}
