/*
 * Robolectric tests for the rules the home screens rely on. They check Tools.uidHash as the
 * identity key for stored accounts and for the app's token_list, and how HomeActivity reacts when
 * a token refresh is refused. They also check when RefreshService hands push lists to its
 * listener, and how SQLite upgrades databases from older versions. Accounts are built with the uid
 * helper, and screens are driven through the Device helpers against a Gateway. The refresh test
 * restarts that gateway on the same port so the logged-in account still reaches it. The upgrade
 * test writes an old database file first and then opens it through SQLite at its current VERSION.
 */
package com.garvira.secid.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.garvira.secid.Device;
import com.garvira.secid.ErrorBox;
import com.garvira.secid.R;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.activity.LoginActivity;
import com.garvira.secid.model.RefreshService;
import com.garvira.secid.model.SQLite;
import com.garvira.secid.model.SQLiteUser;
import com.garvira.secid.utils.Tools;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecIDSessionBox;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.pribevel.common.utils.ThreadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import standin.Gateway;

/** The rules the home jobs rest on: account identity, the token list, refresh errors, database upgrades. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Builds a bare SPSecIDUID from the four fields that the hash checks below change one at a
     * time; every other field keeps its default.
     */
    static SPSecIDUID uid(String user, String host, int port, String authId) {
        SPSecIDUID u = new SPSecIDUID();
        u.username = user;
        u.svr_host = host;
        u.svr_port = port;
        u.authId = authId;
        return u;
    }

    @Test
    public void uidHashKeysAccountsAndTheTokenList() {
        Context app = Device.app();
        SPSecIDUID a = uid("alice", "10.0.0.1", 8443, "2");
        // A clone must hash the same as its source, so the key depends on field values and not on
        // the object.
        assertEquals(Tools.uidHash(a), Tools.uidHash(Tools.cloneUserinfo(a)));
        // This check and the next three each change exactly one of authId, port, host or username,
        // and each change must give a different key, including an empty authId against "2".
        assertNotEquals(Tools.uidHash(a), Tools.uidHash(uid("alice", "10.0.0.1", 8443, "")));
        assertNotEquals(Tools.uidHash(a), Tools.uidHash(uid("alice", "10.0.0.1", 443, "2")));
        assertNotEquals(Tools.uidHash(a), Tools.uidHash(uid("alice", "10.0.0.2", 8443, "2")));
        assertNotEquals(Tools.uidHash(a), Tools.uidHash(uid("alicf", "10.0.0.1", 8443, "2")));

        // a server answer for the account is kept under the account's uid
        Map<String, SPSecIDUserInfo> tokens = Tools.getApp(app).token_list;
        // Both an empty and a set authId are tried, because authId is part of the key.
        for (String authId : new String[]{"", "2"}) {
            SPSecIDUID u = uid("alice", "10.0.0.1", 8443, authId);
            // The user info names its fields differently (host, port, secAuthId), so
            // updateTokenList must map them to the same key as the matching SPSecIDUID.
            SPSecIDUserInfo info = new SPSecIDUserInfo();
            info.username = "alice";
            info.host = "10.0.0.1";
            info.port = 8443;
            info.secAuthId = authId;
            Tools.updateTokenList(info, app);
            // assertSame requires the stored entry to be this very object.
            assertSame(info, tokens.get(Tools.uidHash(u)));
            // Both removal paths, by user info and by SPSecIDUID, must clear the entry; the map is
            // expected to hold nothing else.
            Tools.removeTokenByUid(info, app);
            assertTrue(tokens.isEmpty());
            Tools.updateTokenList(info, app);
            Tools.removeTokenBySecIDUid(u, app);
            assertTrue(tokens.isEmpty());
        }
    }

    @Test
    public void refreshErrorsEndTheSession() throws Exception {
        Gateway gw = Gateway.start(0);
        try {
            HomeActivity home = Device.login(Device.firstStart(), gw, "alice", "Alice@2024");
            // A copy is kept so the session lookups below use alice's identity apart from the
            // app's active-user object.
            SPSecIDUID alice = Tools.cloneUserinfo(Tools.getActiveUser(home));
            // the gateway came back without this session: the refresh answers 0x1100040F
            int port = gw.port();
            gw.stop();
            gw = Gateway.start(port);
            // Advancing idle time lets the scheduled refresh reach the new gateway.
            HomeJobsTest.idle(3600);
            Device.waitFor("session refused", () -> Device.latestAlert() != null);
            assertEquals(ErrorBox.getError(0x1100040F), HomeJobsTest.alert());
            // The refused refresh must already have removed alice's session and taken the screen
            // offline before the alert is answered.
            assertNull(SPSecIDSessionBox.instance().get(alice, true));
            assertFalse(HomeJobsTest.online());
            // Confirming the alert finishes HomeActivity and starts LoginActivity, which the
            // second login starts from.
            Device.press(Device.latestAlert(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(home.isFinishing());
            LoginActivity login = Device.next(home);

            // this phone unbound on the server: 0x404 logs out and goes to login
            HomeActivity again = Device.login(login, gw, "alice", "Alice@2024");
            SPSecIDUserInfo info = new SPSecIDUserInfo();
            info.username = "alice";
            info.host = "127.0.0.1";
            info.port = port;
            // refreshCallback is called directly with the unbind code; the info matches the
            // logged-in account's user, host and port.
            again.refreshCallback(info, 0x11000404);
            assertEquals(LoginActivity.class.getName(), HomeJobsTest.started(again));
            assertFalse(HomeJobsTest.online());
            // The session is cleared later, so it is polled for.
            Device.waitFor("logged out", () -> SPSecIDSessionBox.instance().get(alice, true) == null);
        } finally {
            gw.stop();
        }
    }

    @Test
    public void refreshAnswersHandPushesOnlyToAListenerForAStoredAccount() {
        // The service is created directly, and its create step submits a user-loading task to the
        // shared cached pool.
        RefreshService refresh = Robolectric.buildService(RefreshService.class).create().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadUtil.getCachedThreadPool();
        // Waiting until the pool has completed every submitted task keeps that start-up load from
        // emptying user_list after alice is added.
        Device.waitFor("users loaded at start", () -> pool.getCompletedTaskCount() == pool.getTaskCount()); // it empties the list first
        // Only accounts in user_list count as stored; this one matches the answer's user, host and
        // port with an empty authId.
        Tools.getApp(Device.app()).user_list.add(uid("alice", "10.0.0.1", 8443, ""));
        SPSecIDUserInfo info = new SPSecIDUserInfo();
        info.username = "alice";
        info.host = "10.0.0.1";
        info.port = 8443;
        info.push_list = "[{\"sid\":\"s1\",\"hint\":\"登录门户网站\"}]";
        refresh.onMsgRspSecIDUserinfo(new SPMsgRsp<>(0, "", info)); // before any screen listens
        List<SPSecIDUID> given = new ArrayList<>();
        refresh.setRefreshListener(new RefreshService.RefreshListener() {
            @Override
            public void updateUserInfo(SPMsgRsp<SPSecIDUserInfo> msg) {
            }

            @Override
            public void pushListComming(String pushList, SPSecIDUID user) {
                given.add(user);
            }
        });
        // With a listener set, the same answer must reach pushListComming together with the stored
        // account.
        refresh.onMsgRspSecIDUserinfo(new SPMsgRsp<>(0, "", info));
        assertEquals("alice", given.get(0).username);
        info.username = "bob"; // an account no longer stored
        refresh.onMsgRspSecIDUserinfo(new SPMsgRsp<>(0, "", info));
        // The count stays at one, so the answer for bob, who is not in user_list, was not
        // forwarded.
        assertEquals(1, given.size());
    }

    @Test
    public void olderDatabasesUpgrade() {
        Context app = Device.app();
        // version 4: the user table before groupId, gateway_username, retrieve_pass, authid, authName
        SPSecIDUID bob = uid("bob", "10.0.0.2", 443, "");
        // A raw version-4 file, written without SQLite, so the app's helper opens it as an old
        // install.
        SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("v4_db"), null);
        v4.execSQL("create table user(id integer primary key,uid integer,username varchar not null,pass varchar not null,"
                + "addrs varchar,port integer,otp_offline tinyint,gesture_enable tinyint)");
        v4.execSQL("insert into user(uid,username,pass,addrs,port,otp_offline,gesture_enable) values(?,?,?,?,?,?,?)",
                new Object[]{Tools.uidHash(bob), "bob", "sealed", "10.0.0.2", 443, 1, 0});
        v4.setVersion(4);
        v4.close();
        // Opening with SQLite.VERSION runs the upgrade from 4; the old row must keep its password
        // and offline flag.
        SQLiteUser users = new SQLiteUser(new SQLite(app, "v4_db", null, SQLite.VERSION));
        SPSecIDUID b = users.query_user_by_uid(Tools.uidHash(bob));
        assertEquals("sealed", b.upass);
        assertTrue(b.otp_offline);
        // A new account with authId and authName proves that the columns added after version 4
        // exist and are read back.
        SPSecIDUID carol = uid("carol", "10.0.0.2", 443, "1");
        carol.authName = "本地认证";
        carol.upass = "sealed";
        users.insert(carol);
        assertEquals("本地认证", users.query_user_by_uid(Tools.uidHash(carol)).authName);

        // version 1 kept its one account in the preferences
        app.getSharedPreferences("login", 0).edit().putString("addr", "10.0.0.1").putString("port", "8443")
                .putString("user", "alice").commit();
        // A version-1 file needs nothing but its version number; the account comes from the login
        // preferences written above.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("v1_db"), null);
        v1.setVersion(1);
        v1.close();
        // getWritableDatabase triggers the upgrade, which sets active_uid to the hash of the
        // preference account; the stored account appears later, so it is polled.
        new SQLite(app, "v1_db", null, SQLite.VERSION).getWritableDatabase();
        SPSecIDUID alice = uid("alice", "10.0.0.1", 8443, "");
        assertEquals(Tools.uidHash(alice), app.getSharedPreferences("login", 0).getString("active_uid", ""));
        Device.waitFor("migrated account", () -> Tools.getUserinfoByUid(app, Tools.uidHash(alice)) != null);
    }
}
