package com.garvira.sportal.secid;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvira.comm.app.SPApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SecID sessions of this phone, one per account identity ("username@host:port[_authId]"):
 * the server's session token, the OTP seed and the key for bind data. Kept in SharedPreferences,
 * so offline OTP works after a restart.
 */
public class SPSecIDSessionBox {
    private static final String PREFS = "sportal_secid_sessions";
    private static final SPSecIDSessionBox box = new SPSecIDSessionBox();

    /** One stored session. */
    public static class Session {
        final String key;
        final String token;
        final String seed;
        final String bindKey;

        Session(String key, String token, String seed, String bindKey) {
            this.key = key;
            this.token = token;
            this.seed = seed;
            this.bindKey = bindKey;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private SharedPreferences prefs;
    private Context loadedFrom;
    /** The session last logged in or refreshed. */
    private String curKey;

    public static SPSecIDSessionBox instance() {
        return box;
    }

    /**
     * The session of uid, or null. With matchAuthId false a session of the same
     * username@host:port under any authentication domain also counts.
     */
    public synchronized Session get(SPSecIDUID uid, boolean matchAuthId) {
        if (uid == null || !load(null)) {
            return null;
        }
        Session s = sessions.get(uid.key());
        if (s == null && !matchAuthId) {
            String base = SPSecIDUID.key(uid.username, uid.svr_host, uid.svr_port, "");
            for (Session o : sessions.values()) {
                if (o.key.equals(base) || o.key.startsWith(base + "_")) {
                    return o;
                }
            }
        }
        return s;
    }

    /** Drops the session last logged in or refreshed. */
    public synchronized void removeCurSession() {
        if (curKey != null) {
            remove(curKey);
            curKey = null;
        }
    }

    synchronized void put(Session s) {
        if (prefs == null) {
            return;
        }
        sessions.put(s.key, s);
        curKey = s.key;
        try {
            JSONObject o = new JSONObject().put("token", s.token).put("seed", s.seed).put("bind_key", s.bindKey);
            prefs.edit().putString(s.key, o.toString()).apply();
        } catch (JSONException e) {
            // not reached: only strings are put
        }
    }

    synchronized void remove(String key) {
        if (prefs != null && sessions.remove(key) != null) {
            prefs.edit().remove(key).apply();
        }
    }

    synchronized void setCur(String key) {
        curKey = key;
    }

    /**
     * Loads the stored sessions of the running application; ctx may be null, then the
     * application is looked up.
     */
    synchronized boolean load(Context ctx) {
        Context app = ctx != null ? ctx.getApplicationContext() : SPApplication.appContext();
        if (app == null || app == loadedFrom) {
            return prefs != null;
        }
        loadedFrom = app;
        sessions.clear();
        curKey = null;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                sessions.put(e.getKey(), new Session(e.getKey(), o.optString("token"),
                        o.optString("seed"), o.optString("bind_key")));
            } catch (JSONException ex) {
                // a damaged entry is skipped
            }
        }
        return true;
    }
}
