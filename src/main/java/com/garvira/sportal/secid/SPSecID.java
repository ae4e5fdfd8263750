/*
 * Talks to a SecID server by posting JSON over HTTPS and turns each answer into SPMsgRsp or
 * SPMsgRspEmpty, and it computes one-time passwords locally. loginServer drives the multi-step
 * login and stores the session token, OTP seed and bind key in SPSecIDSessionBox. Later calls go
 * through sessionCall, which loads the box, finds the account's session and adds its token, then
 * call and post. The in-memory tickets carry a forced-change or reset token from loginServer to
 * secidResetPassword for the same host and port. The local crypto covers TOTP from the stored seed
 * or an otpauth URI, AES-GCM for bind data, and backups under a PBKDF2 key.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPasswordPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of a SecID server (https://host:port, JSON bodies) plus the local one-time passwords.
 * Server calls are synchronous (call them off the UI thread) except refreshToken. errcode: 0 ok,
 * 0x0FFFFFFF server unreachable, 0x01000000|n server error n, with 0x10000000 added on login and
 * refresh.
 */
public class SPSecID {

    public interface SecIDUserinfoCallback {
        void onMsgRspSecIDUserinfo(SPMsgRsp<SPSecIDUserInfo> rsp);
    }

    public interface SecIDRequest {
        void abort();
    }

    /**
     * ERR_LOGIN is ERR_CALL with 0x10000000 added. A server code n keeps its low 24 bits, so n
     * 0x41D gives 0x0100041D on a normal call and 0x1100041D on login or refresh.
     */
    private static final int ERR_NET = 0x0FFFFFFF;
    private static final int ERR_LOGIN = 0x11000000;
    private static final int ERR_CALL = 0x01000000;
    private static final String MSG_NET = "网络连接失败";
    private static final String MSG_SESSION = "会话已过期，请重新登录";
    private static final String QR_PREFIX = "secid://qrauth?";
    private static final int GCM_IV = 12;

    /** Ticket of a forced change (step 5) or reset lookup (step 6 answered 7) per "host:port": {username, ticket}. */
    private static final Map<String, String[]> tickets = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static SSLSocketFactory trustAll;

    /**
     * One step of login, verification, forced change or password recovery; the step is
     * data["req_code"], the next one is data().req_code.
     */
    public static SPMsgRsp<SPSecIDUserInfo> loginServer(Context ctx, String host, int port, Properties data) {
        // The box is loaded from ctx before it is used, as in doRefresh, logout and sessionCall.
        // totpGenerateToken and secidEncryptBindData read it without loading.
        SPSecIDSessionBox box = SPSecIDSessionBox.instance();
        box.load(ctx);
        Properties p = data == null ? new Properties() : data;
        JSONObject body = new JSONObject();
        // Every caller property is sent as a string; the dev_* fields below are added only when
        // the caller did not supply them.
        for (String k : p.stringPropertyNames()) {
            put(body, k, p.getProperty(k));
        }
        if (!body.has("dev_id")) put(body, "dev_id", devid(ctx));
        if (!body.has("dev_os")) put(body, "dev_os", "Android");
        if (!body.has("dev_model")) put(body, "dev_model", Build.MODEL);
        if (!body.has("dev_os_version")) put(body, "dev_os_version", Build.VERSION.RELEASE);
        String hostPort = host + ":" + port;
        // Step 7 without its own token reuses the ticket saved for this host and port from an
        // earlier answer asking for step 5 or 7; t[1] is that token.
        if ("7".equals(p.getProperty("req_code")) && p.getProperty("access_token", "").isEmpty()) {
            String[] t = ticket(hostPort);
            if (t != null) put(body, "access_token", t[1]);
        }
        Reply r = call(host, port, "/v1.0/secid/login", body, true);
        // On failure data() is null here, unlike refreshToken, which always returns user info.
        if (r.errcode != 0) {
            return new SPMsgRsp<>(r.errcode, r.errmsg, null);
        }
        // The caller's username, authid and authName take precedence over the server's values.
        // They also form the session key, so later lookups must use the same values.
        String username = p.getProperty("username", r.json.optString("username"));
        String authId = p.getProperty("authid", r.json.optString("authid"));
        String authName = p.getProperty("authName", r.json.optString("authName"));
        SPSecIDUserInfo u = parseUser(r.json, username, host, port, authId, authName);
        String session = r.json.optString("session");
        // Every access to tickets holds its monitor, since calls run on whichever threads the
        // callers use.
        synchronized (tickets) {
            // A session marks the login as complete. The ticket for this host and port is dropped,
            // and the session with its OTP seed and bind key is saved under the account key.
            // Without a session, an answer asking for step 5 or 7 keeps its token as the ticket,
            // keyed only by host and port, so a later account on the same server replaces it.
            if (!session.isEmpty()) {
                tickets.remove(hostPort);
                box.put(new SPSecIDSessionBox.Session(SPSecIDUID.key(username, host, port, authId), session,
                        r.json.optString("otp_seed"), r.json.optString("bind_key")));
            } else if ((u.req_code == 5 || u.req_code == 7) && !u.access_token.isEmpty() && !username.isEmpty()) {
                tickets.put(hostPort, new String[]{username, u.access_token});
            }
        }
        return new SPMsgRsp<>(0, "", u);
    }

    /**
     * Renews the session of uid and fetches its user info on a worker thread; cb is called on the
     * main thread unless the request was aborted. data() is never null.
     */
    public static SecIDRequest refreshToken(Context ctx, SPSecIDUID uid, final SecIDUserinfoCallback cb) {
        // The worker uses the application context and a field copy of uid, so it holds no activity
        // and ignores changes made later to the caller's uid object.
        final Context app = ctx.getApplicationContext();
        final SPSecIDUID who = snapshot(uid);
        final Refresh req = new Refresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SPMsgRsp<SPSecIDUserInfo> rsp = doRefresh(app, who);
                // The result is posted to the main looper and the aborted flag is checked there.
                // An abort before the post runs suppresses both setCur and the callback, but the
                // network call itself still completes.
                req.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (req.aborted) return;
                        // setCur runs on errors as well as on success.
                        SPSecIDSessionBox.instance().setCur(who.key());
                        if (cb != null) cb.onMsgRspSecIDUserinfo(rsp);
                    }
                });
            }
        }, "secid-refresh").start();
        return req;
    }

    private static final class Refresh implements SecIDRequest {
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * volatile because abort may run on any thread while the flag is read on the main thread.
         */
        volatile boolean aborted;

        @Override
        public void abort() {
            aborted = true;
        }
    }

    private static SPMsgRsp<SPSecIDUserInfo> doRefresh(Context ctx, SPSecIDUID uid) {
        SPSecIDSessionBox box = SPSecIDSessionBox.instance();
        box.load(ctx);
        // Built only from uid and returned with every error, so callers still have the account's
        // identity and offline settings.
        SPSecIDUserInfo last = new SPSecIDUserInfo();
        echo(last, uid.username, uid.svr_host, uid.svr_port, uid.authId, uid.authName);
        last.otp_offline = uid.otp_offline;
        last.gesture = uid.gesture_enable;
        last.otp_offset = uid.offset_time;
        SPSecIDSessionBox.Session s = box.get(uid, true);
        if (s == null) {
            // 0x1100040F means no stored session for uid, and no network request is made.
            return new SPMsgRsp<>(ERR_LOGIN | 0x40F, MSG_SESSION, last);
        }
        Reply r = call(uid.svr_host, uid.svr_port, "/v1.0/secid/refresh", json("session", s.token), true);
        if (r.errcode != 0) {
            return new SPMsgRsp<>(r.errcode, r.errmsg, last);
        }
        // On success the fields come from the server answer; otp_offline, gesture and otp_offset
        // no longer echo uid.
        return new SPMsgRsp<>(0, "", parseUser(r.json, uid.username, uid.svr_host, uid.svr_port, uid.authId, uid.authName));
    }

    /** Ends the session of uid on the server (best effort) and forgets it here. */
    public static void logout(Context ctx, SPSecIDUID uid) {
        SPSecIDSessionBox box = SPSecIDSessionBox.instance();
        box.load(ctx);
        SPSecIDSessionBox.Session s = box.get(uid, true);
        // The local session is removed before the server call, and the answer is ignored, so the
        // account is logged out here even when the server cannot be reached.
        if (s == null) return;
        box.remove(s.key);
        call(uid.svr_host, uid.svr_port, "/v1.0/secid/logout", json("session", s.token), false);
    }

    /** This phone's id as the server knows it; created once and kept. */
    public static synchronized String devid(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("sportal_secid_device", Context.MODE_PRIVATE);
        String id = sp.getString("dev_id", "");
        // The id is 32 hex characters. commit writes synchronously, so the id is stored before it
        // is ever sent, and the synchronized method stops two threads from making two ids.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("dev_id", id).commit();
        }
        return id;
    }

    /** The account's 6-digit SecID password (30 s, HMAC-SHA1) at server time; token "" without a seed. */
    public static SPTOtpTokenInfo totpGenerateToken(SPSecIDUID uid) {
        SPTOtpTokenInfo t = new SPTOtpTokenInfo();
        t.type = "totp";
        // now is local seconds plus the account's offset. Example: if now % 30 is 5, left is 25
        // and the counter is now / 30.
        long now = now() + (uid == null ? 0 : uid.offset_time);
        t.left = (int) (30 - now % 30);
        SPSecIDSessionBox.Session s = SPSecIDSessionBox.instance().get(uid, true);
        // With no session, or a seed that is empty or not Base32, the token keeps the default of
        // SPTOtpTokenInfo.
        byte[] key = s == null ? null : base32(s.seed);
        if (key != null && key.length > 0) {
            t.token = hotp(key, now / 30, 6, "HmacSHA1");
        }
        return t;
    }

    /**
     * Current code of an otpauth://totp/ URI (RFC 6238: digits, period, SHA1/SHA256/SHA512);
     * token "" for text that is not a usable one.
     */
    public static SPTOtpTokenInfo otpAuth(String uri) {
        SPTOtpTokenInfo t = new SPTOtpTokenInfo();
        t.otpuri = uri == null ? "" : uri;
        // regionMatches with ignoreCase accepts the scheme in any letter case.
        if (uri == null || !uri.regionMatches(true, 0, "otpauth://", 0, 10)) return t;
        int q = uri.indexOf('?');
        String head = q < 0 ? uri.substring(10) : uri.substring(10, q);
        int slash = head.indexOf('/');
        if (slash < 0) return t;
        t.type = head.substring(0, slash).toLowerCase(Locale.ROOT);
        t.label = decode(head.substring(slash + 1));
        Map<String, String> params = query(q < 0 ? "" : uri.substring(q + 1));
        int colon = t.label.indexOf(':');
        t.accountname = (colon < 0 ? t.label : t.label.substring(colon + 1)).trim();
        String issuer = params.get("issuer");
        // The issuer parameter wins over the prefix of the label.
        t.issuer = issuer != null ? issuer : colon < 0 ? "" : t.label.substring(0, colon).trim();
        t.secret = params.containsKey("secret") ? params.get("secret") : "";
        // Other types such as hotp keep their parsed fields but get no code.
        if (!"totp".equals(t.type)) return t;
        // toInt gives -1 for text that is not a number, so the range check below rejects it
        // instead of quietly using the default.
        int digits = toInt(params.get("digits"), 6);
        int period = toInt(params.get("period"), 30);
        String alg = params.containsKey("algorithm") ? params.get("algorithm").toUpperCase(Locale.ROOT) : "SHA1";
        if (!alg.equals("SHA1") && !alg.equals("SHA256") && !alg.equals("SHA512")) return t;
        // Example: digits 9, or period 0, yields no token.
        if (digits < 6 || digits > 8 || period <= 0) return t;
        byte[] key = base32(t.secret);
        if (key == null || key.length == 0) return t;
        long now = now();
        // Example: with period 60 and now % 60 equal to 10, left is 50.
        t.left = (int) (period - now % period);
        t.token = hotp(key, now / period, digits, "Hmac" + alg);
        return t;
    }

    /** Approves a SecID QR code; null when qr is not one. data() set = the app needs an account. */
    public static SPMsgRsp<SPSecIDAppInfo> secidAuthenQRCode(Context ctx, SPSecIDUID uid, String qr) {
        if (qr == null || !qr.startsWith(QR_PREFIX)) return null;
        String sid = query(qr.substring(QR_PREFIX.length())).get("sid");
        if (sid == null || sid.isEmpty()) return null;
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/qrcode", json("sid", sid));
        if (r.errcode != 0) return new SPMsgRsp<>(r.errcode, r.errmsg, null);
        JSONObject a = r.json.optJSONObject("app");
        // A successful answer without an app object returns success with null data.
        if (a == null) return new SPMsgRsp<>(0, "", null);
        SPSecIDAppInfo app = new SPSecIDAppInfo();
        app.appid = a.optString("appid");
        app.name = a.optString("name");
        app.icon = a.optString("icon");
        app.type = a.optInt("type");
        app.auth_hint = a.optString("auth_hint");
        app.bind_hint = a.optString("bind_hint");
        app.bind_uname = a.optInt("bind_uname");
        app.bind_passw = a.optInt("bind_passw");
        app.bind_passw_policy = SPPasswordPolicy.fromBrokerRsp(a.optJSONObject("bind_passw_policy"));
        app.sid = sid;
        // Any non-empty icon text marks the icon for update.
        app.icon_need_update = !app.icon.isEmpty();
        return new SPMsgRsp<>(0, "", app);
    }

    /** Completes (or refuses) the QR authorisation of app with props username / password. */
    public static SPMsgRsp<SPSecIDAuthResult> secidAuthenApp(Context ctx, SPSecIDUID uid, SPSecIDAppInfo app,
                                                             boolean refuse, Properties props) {
        Properties p = props == null ? new Properties() : props;
        // A username or password property that is absent is sent as "".
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/authapp", json("sid", app.sid, "appid", app.appid,
                "refuse", refuse, "username", p.getProperty("username", ""), "password", p.getProperty("password", "")));
        return new SPMsgRsp<>(r.errcode, r.errmsg, r.errcode == 0 ? new SPSecIDAuthResult() : null);
    }

    /**
     * Encrypts plain with the account's bind key (AES-GCM, Base64 of iv|data) so the server can
     * read it; "" for null/empty text or without a session.
     */
    public static String secidEncryptBindData(SPSecIDUID uid, String plain) {
        if (plain == null || plain.isEmpty()) return "";
        SPSecIDSessionBox.Session s = SPSecIDSessionBox.instance().get(uid, true);
        if (s == null || s.bindKey.isEmpty()) return "";
        try {
            // The decoded key must be 16, 24 or 32 bytes, or cipher init throws and "" is
            // returned.
            byte[] key = Base64.decode(s.bindKey, Base64.NO_WRAP);
            // With an empty head the result is iv followed by ciphertext and tag.
            return Base64.encodeToString(seal(key, plain.getBytes("UTF-8"), new byte[0]), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** One-time code (valid 600 s on the server) for portal app appid. */
    public static SPMsgRsp<String> secidRequestAuthCode(Context ctx, SPSecIDUID uid, String appid, Properties extra) {
        JSONObject b = json("appid", appid);
        if (extra != null) {
            // Extra keys are added after appid and can replace it, while sessionCall later
            // overwrites any "session" key.
            for (String k : extra.stringPropertyNames()) put(b, k, extra.getProperty(k));
        }
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/authcode", b);
        return new SPMsgRsp<>(r.errcode, r.errmsg, r.errcode == 0 ? r.json.optString("code") : null);
    }

    /** Opens the installed app pkgname with the code in extra "secid_authcode"; nothing if missing. */
    public static void startApp(Context ctx, String pkgname, String authCode) {
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkgname);
            // getLaunchIntentForPackage gives null for an app without a launch activity.
            if (i == null) return;
            i.putExtra("secid_authcode", authCode);
            // The ttl extra is always 600, whatever the server granted.
            i.putExtra("secid_authcode_ttl", 600);
            // Needed because ctx need not be an Activity, and starting from another context
            // requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            // not installed or not startable
        }
    }

    /** Allows or denies the pending push login request sid. */
    public static SPMsgRspEmpty secidPushAllows(Context ctx, SPSecIDUID uid, String sid, boolean allow) {
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/push", json("sid", sid, "allow", allow));
        return new SPMsgRspEmpty(r.errcode, r.errmsg);
    }

    /**
     * Sets a new password: with the old one, or with vcode after a reset lookup; uses the pending
     * ticket of a forced change or reset, else the session.
     */
    public static SPMsgRspEmpty secidResetPassword(Context ctx, SPSecIDUID uid, String newPass, String oldPass, String vcode) {
        if (uid == null) return new SPMsgRspEmpty(ERR_CALL | 0x408, "登录流程错误");
        String hostPort = uid.svr_host + ":" + uid.svr_port;
        JSONObject b = json("new_password", newPass, "old_password", oldPass, "vcode", vcode);
        String[] t = ticket(hostPort);
        // The ticket is used only for the same username. It is removed on success and kept after a
        // failure so the user can try again; with no matching ticket the session path is used.
        if (t != null && t[0].equals(uid.username)) {
            put(b, "access_token", t[1]);
            // The ticket path posts with no session token, and errors get the ERR_CALL prefix.
            Reply r = call(uid.svr_host, uid.svr_port, "/v1.0/secid/password", b, false);
            if (r.errcode == 0) {
                synchronized (tickets) {
                    tickets.remove(hostPort);
                }
            }
            return new SPMsgRspEmpty(r.errcode, r.errmsg);
        }
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/password", b);
        return new SPMsgRspEmpty(r.errcode, r.errmsg);
    }

    /** Unbinds device devId from the account; unbinding this phone also ends its session. */
    public static SPMsgRspEmpty secidUnbindDevID(Context ctx, SPSecIDUID uid, String devId) {
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/unbind", json("dev_id", devId));
        // The local session is dropped only when the unbound id is this phone's own id.
        if (r.errcode == 0 && devid(ctx).equals(devId)) {
            SPSecIDSessionBox.Session s = SPSecIDSessionBox.instance().get(uid, true);
            if (s != null) SPSecIDSessionBox.instance().remove(s.key);
        }
        return new SPMsgRspEmpty(r.errcode, r.errmsg);
    }

    /** Stores list on the server, encrypted here with a key derived from pass. */
    public static SPMsgRspEmpty secidPutBackup(Context ctx, SPSecIDUID uid, String pass, List<SPSecIDBindInfo> list) {
        JSONArray a = new JSONArray();
        if (list != null) {
            for (SPSecIDBindInfo i : list) {
                // Each entry becomes one JSON object, with null fields sent as "".
                a.put(json("appid", i.appid, "app_name", i.app_name, "icon_name", i.icon_name, "type", i.type,
                        "auth_hint", i.auth_hint, "bind_hint", i.bind_hint, "bind_uname", i.bind_uname,
                        "bind_passw", i.bind_passw, "account_name", i.account_name, "account_pass", i.account_pass,
                        "save_time", i.save_time, "svr_host", i.svr_host, "svr_port", i.svr_port, "uid", i.uid));
            }
        }
        String blob;
        try {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            // The result is salt(16) | iv(12) | ciphertext and tag. The salt goes in as the
            // unencrypted head, so secidGetBackup can derive the same key again.
            byte[] sealed = seal(backupKey(pass, salt), a.toString().getBytes("UTF-8"), salt);
            blob = Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            // Encryption failure returns -1, which no server answer produces.
            return new SPMsgRspEmpty(-1, "备份加密失败");
        }
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/backup/put", json("blob", blob));
        return new SPMsgRspEmpty(r.errcode, r.errmsg);
    }

    /** Fetches and decrypts the server backup with pass. */
    public static SPMsgRsp<List<SPSecIDBindInfo>> secidGetBackup(Context ctx, SPSecIDUID uid, String pass) {
        Reply r = sessionCall(ctx, uid, "/v1.0/secid/backup/get", new JSONObject());
        if (r.errcode != 0) return new SPMsgRsp<>(r.errcode, r.errmsg, null);
        JSONArray a;
        try {
            byte[] sealed = Base64.decode(r.json.optString("blob"), Base64.NO_WRAP);
            byte[] salt = new byte[16];
            // A blob shorter than 16 bytes throws here and is reported like a wrong password.
            System.arraycopy(sealed, 0, salt, 0, 16);
            a = new JSONArray(new String(open(backupKey(pass, salt), sealed, 16), "UTF-8"));
        } catch (Exception e) {
            // Any failure maps to 0x0100041D: bad Base64, a short blob, a failed tag check from a
            // wrong password, or text that is not a JSON array.
            return new SPMsgRsp<>(ERR_CALL | 0x41D, "备份密码错误", null);
        }
        List<SPSecIDBindInfo> list = new ArrayList<>();
        for (int n = 0; n < a.length(); n++) {
            JSONObject o = a.optJSONObject(n);
            // Entries that are not objects are skipped.
            if (o == null) continue;
            SPSecIDBindInfo i = new SPSecIDBindInfo();
            i.appid = o.optString("appid");
            i.app_name = o.optString("app_name");
            i.icon_name = o.optString("icon_name");
            i.type = o.optInt("type");
            i.auth_hint = o.optString("auth_hint");
            i.bind_hint = o.optString("bind_hint");
            i.bind_uname = o.optInt("bind_uname");
            i.bind_passw = o.optInt("bind_passw");
            i.account_name = o.optString("account_name");
            i.account_pass = o.optString("account_pass");
            i.save_time = o.optString("save_time");
            i.svr_host = o.optString("svr_host");
            i.svr_port = o.optInt("svr_port");
            i.uid = o.optString("uid");
            list.add(i);
        }
        return new SPMsgRsp<>(0, "", list);
    }

    // ---------------------------------------------------------------- wire

    private static final class Reply {
        /**
         * json is null only when errcode is ERR_NET.
         */
        int errcode;
        String errmsg = "";
        JSONObject json;
    }

    private static Reply sessionCall(Context ctx, SPSecIDUID uid, String path, JSONObject body) {
        SPSecIDSessionBox.instance().load(ctx);
        SPSecIDSessionBox.Session s = SPSecIDSessionBox.instance().get(uid, true);
        if (s == null) {
            Reply r = new Reply();
            // 0x01000404 means no stored session, and nothing is sent.
            r.errcode = ERR_CALL | 0x404;
            r.errmsg = MSG_SESSION;
            return r;
        }
        // This overwrites any "session" key already in the body.
        put(body, "session", s.token);
        return call(uid.svr_host, uid.svr_port, path, body, false);
    }

    /** POSTs body; server error n becomes (loginPath ? 0x11000000 : 0x01000000) | n. */
    private static Reply call(String host, int port, String path, JSONObject body, boolean loginPath) {
        Reply r = new Reply();
        try {
            r.json = post(host, port, path, body);
            // An answer without errcode counts as success. Masking with 0xFFFFFF keeps a server
            // code from overwriting the prefix bits.
            int n = r.json.optInt("errcode", 0);
            r.errmsg = r.json.optString("errmsg");
            r.errcode = n == 0 ? 0 : (loginPath ? ERR_LOGIN : ERR_CALL) | (n & 0xFFFFFF);
        } catch (Exception e) {
            r.json = null;
            r.errcode = ERR_NET;
            r.errmsg = MSG_NET;
        }
        return r;
    }

    private static JSONObject post(String host, int port, String path, JSONObject body) throws Exception {
        // Bad addresses fail here, before any URL is built, and end up as ERR_NET.
        if (host == null || host.trim().isEmpty() || port <= 0 || port > 65535) {
            throw new IOException("no server address");
        }
        String h = host.trim();
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) {
            h = "[" + h + "]";
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + h + ":" + port + path).openConnection();
        try {
            c.setSSLSocketFactory(trustAll());
            c.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            // Timeouts are in milliseconds: 10 s to connect and 20 s between reads.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // A non-200 status is thrown away even if its body carries an errcode.
            if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bo.write(buf, 0, n);
            }
            in.close();
            // The body must be a JSON object; anything else throws.
            return new JSONObject(bo.toString("UTF-8"));
        } finally {
            // Disconnect runs on every path, including exceptions.
            c.disconnect();
        }
    }

    /** The gateway's certificate is self-made, so every certificate is trusted (as OkHttpUtil does). */
    private static synchronized SSLSocketFactory trustAll() throws Exception {
        if (trustAll == null) {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, random);
            trustAll = sc.getSocketFactory();
        }
        return trustAll;
    }

    private static SPSecIDUserInfo parseUser(JSONObject j, String username, String host, int port, String authId, String authName) {
        SPSecIDUserInfo u = new SPSecIDUserInfo();
        echo(u, username, host, port, authId, authName);
        // Fields absent from the answer default to req_code 0, vcode_timeout 60, "" for strings
        // and false or 0 otherwise.
        u.req_code = j.optInt("req_code", 0);
        u.access_token = j.optString("access_token");
        u.notice_msg = j.optString("notice_msg");
        u.vcode_phone = j.optString("vcode_phone");
        u.vcode_email = j.optString("vcode_email");
        u.vcode_timeout = j.optInt("vcode_timeout", 60);
        u.pass_policy = SPPasswordPolicy.fromBrokerRsp(j.optJSONObject("pass_policy"));
        u.pass_resetable = j.optBoolean("pass_resetable");
        u.secid_uname = j.optString("secid_uname");
        u.gesture = j.optBoolean("gesture");
        u.otp_offline = j.optBoolean("otp_offline");
        // Server seconds minus local seconds: server_time 1000000120 against local 1000000100
        // gives 20. It is set only when server_time is present.
        if (j.has("server_time")) u.otp_offset = j.optLong("server_time") - now();
        u.sid_backup = j.optInt("sid_backup");
        JSONArray push = j.optJSONArray("push_list");
        // These lists are kept as raw JSON text.
        if (push != null) u.push_list = push.toString();
        JSONArray devs = j.optJSONArray("bind_dev_list");
        if (devs != null) u.bind_dev_list = devs.toString();
        JSONArray apps = j.optJSONArray("apps");
        // The loop condition also covers an answer without apps.
        for (int n = 0; apps != null && n < apps.length(); n++) {
            JSONObject o = apps.optJSONObject(n);
            if (o == null) continue;
            SPSecIDExtAppInfo a = new SPSecIDExtAppInfo();
            a.appid = o.optString("appid");
            a.title = o.optString("title");
            a.pkgname = o.optString("pkgname");
            a.sighash = o.optString("sighash");
            a.icon = o.optString("icon");
            a.url = o.optString("url");
            u.apps.add(a);
        }
        JSONObject ex = j.optJSONObject("extras");
        if (ex != null) {
            SPLiteBundle b = new SPLiteBundle();
            for (Iterator<String> it = ex.keys(); it.hasNext(); ) {
                String k = it.next();
                // optString turns non-string values into their text.
                b.put(k, ex.optString(k));
            }
            u.extras = b;
        }
        return u;
    }

    private static void echo(SPSecIDUserInfo u, String username, String host, int port, String authId, String authName) {
        u.username = nz(username);
        u.host = nz(host);
        u.port = port;
        u.secAuthId = nz(authId);
        u.secAuthName = nz(authName);
    }

    private static SPSecIDUID snapshot(SPSecIDUID uid) {
        // Copies the fields, with null strings turned into "".
        SPSecIDUID c = new SPSecIDUID();
        c.username = nz(uid.username);
        c.svr_host = nz(uid.svr_host);
        c.svr_port = uid.svr_port;
        c.authId = nz(uid.authId);
        c.authName = nz(uid.authName);
        c.otp_offline = uid.otp_offline;
        c.gesture_enable = uid.gesture_enable;
        c.offset_time = uid.offset_time;
        return c;
    }

    private static String[] ticket(String hostPort) {
        synchronized (tickets) {
            return tickets.get(hostPort);
        }
    }

    // ---------------------------------------------------------------- crypto and helpers

    /** HOTP (RFC 4226) of counter; TOTP passes time / period. */
    private static String hotp(byte[] key, long counter, int digits, String alg) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            // The counter is written as 8 big-endian bytes, ByteBuffer's default order.
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // Dynamic truncation: the low 4 bits of the last byte pick an offset from 0 to 15, and
            // the 4 bytes there form a 31-bit number with the top bit cleared.
            int off = h[h.length - 1] & 0x0F;
            int bin = ((h[off] & 0x7F) << 24) | ((h[off + 1] & 0xFF) << 16) | ((h[off + 2] & 0xFF) << 8) | (h[off + 3] & 0xFF);
            // Example for 6 digits: bin 1234567890 gives 567890, while bin 1004521 gives 4521,
            // padded to "004521".
            StringBuilder s = new StringBuilder(String.valueOf(bin % (int) Math.pow(10, digits)));
            while (s.length() < digits) s.insert(0, '0');
            return s.toString();
        } catch (Exception e) {
            // An unknown algorithm or an unusable key yields "".
            return "";
        }
    }

    /** RFC 4648 Base32, spaces, dashes, padding and case ignored; null when invalid. */
    static byte[] base32(String s) {
        if (s == null) return null;
        // Whitespace, "=" and "-" are removed and letters uppercased, so "ab cd=" becomes "ABCD".
        String t = s.replaceAll("[\\s=-]", "").toUpperCase(Locale.ROOT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < t.length(); i++) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(t.charAt(i));
            if (v < 0) return null;
            // Each character adds 5 bits, and a byte is written once 8 are held. Leftover bits
            // under 8 are dropped: 16 characters make 80 bits, which is 10 bytes. The shift
            // overflows buf's high bits, but only the low 12 or fewer are ever read.
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buf >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    /** Returns head | iv | AES-GCM(data). */
    private static byte[] seal(byte[] key, byte[] data, byte[] head) throws Exception {
        byte[] iv = new byte[GCM_IV];
        // Every call draws a new 12-byte IV from the shared SecureRandom.
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(data);
        // ct already ends with the 16-byte GCM tag.
        return ByteBuffer.allocate(head.length + GCM_IV + ct.length).put(head).put(iv).put(ct).array();
    }

    private static byte[] open(byte[] key, byte[] sealed, int headLen) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from sealed just after the head; a wrong key or altered data fails the
        // tag check and throws.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, headLen, GCM_IV));
        return c.doFinal(sealed, headLen + GCM_IV, sealed.length - headLen - GCM_IV);
    }

    private static byte[] backupKey(String pass, byte[] salt) throws Exception {
        // 20000 iterations make a 256-bit key, used as AES-256. A null pass is treated as "".
        PBEKeySpec spec = new PBEKeySpec((pass == null ? "" : pass).toCharArray(), salt, 20000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        // Keys are lowercased and both parts URL-decoded. Pieces without "=" or with an empty key
        // are skipped, and a later duplicate wins. An empty string gives no entries.
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(decode(kv.substring(0, e)).toLowerCase(Locale.ROOT), decode(kv.substring(e + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns "+" into a space. A malformed % escape throws, and the text is
            // returned as it stands.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // -1, not def, so the range checks of otpAuth reject text that is not a number.
            return -1;
        }
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            // A null value would remove the key in org.json, so it is sent as "" and the key is
            // always present.
            o.put(k, v == null ? "" : v);
        } catch (JSONException e) {
            // only for a null key
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Unix time in seconds, the base of every TOTP counter and offset here.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
