package com.garvira.sportal.secid;

import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPasswordPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * User information and next login step as answered by a SecID server. username, host, port and
 * secAuthId repeat the identity the request was made for.
 */
public class SPSecIDUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String username = "";
    public String host = "";
    public int port = 0;
    public String secAuthId = "";
    public String secAuthName = "";

    /** Next login step, 0 = logged in. */
    public int req_code = 0;
    public String access_token = "";
    public String notice_msg = "";
    public String vcode_phone = "";
    public String vcode_email = "";
    public int vcode_timeout = 60;
    public SPPasswordPolicy pass_policy = null;
    public boolean pass_resetable = false;

    public String secid_uname = "";
    public boolean gesture = false;
    public boolean otp_offline = false;
    /** Server clock minus phone clock, in seconds. */
    public long otp_offset = 0;
    /** JSON array of pending push requests. */
    public String push_list = "[]";
    /** JSON array of the devices bound to the user. */
    public String bind_dev_list = "[]";
    public List<SPSecIDExtAppInfo> apps = new ArrayList<>();
    public SPLiteBundle extras = new SPLiteBundle();
    /** Backup state: 0 = backup off, 3 = a backup is stored, other = allowed. */
    public int sid_backup = 0;
}
