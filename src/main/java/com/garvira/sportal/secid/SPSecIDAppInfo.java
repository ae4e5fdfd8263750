package com.garvira.sportal.secid;

import android.graphics.Bitmap;

import com.garvira.sportal.entry.SPPasswordPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An application waiting for a QR authorisation, and the account saved for it on the phone.
 * bind_uname / bind_passw: 0 = none, 1 = the SecID login name / password, 2 = typed by the user.
 */
public class SPSecIDAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String appid = "";
    public String name = "";
    public String icon = "";
    public int type = 0;
    public String auth_hint = "";
    public String bind_hint = "";
    public int bind_uname = 0;
    public int bind_passw = 0;
    public SPPasswordPolicy bind_passw_policy = null;
    /** Id of the pending QR authorisation. */
    public String sid = "";
    public String account_name = "";
    public String account_pass = "";
    public String save_time = "";
    public String db_json = "";
    public boolean icon_need_update = false;
    public transient Bitmap app_bitmap;

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("appid", appid);
            o.put("name", name);
            o.put("icon", icon);
            o.put("type", String.valueOf(type));
            o.put("auth_hint", auth_hint);
            o.put("bind_hint", bind_hint);
            o.put("bind_uname", bind_uname);
            o.put("bind_passw", bind_passw);
            o.put("sid", sid);
            if (bind_passw_policy != null) {
                SPPasswordPolicy p = bind_passw_policy;
                o.put("bind_passw_policy", new JSONObject().put("minLen", p.minLen).put("maxLen", p.maxLen)
                        .put("digit", p.digit).put("upper", p.upper).put("lower", p.lower)
                        .put("special", p.special).put("sameToOld", p.sameToOld));
            }
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return o;
    }
}
