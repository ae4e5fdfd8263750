/*
 * Holds one saved application account from a server backup as plain serializable public fields,
 * which start empty or zero rather than null.
 */
package com.garvira.sportal.secid;

import java.io.Serializable;

/**
 * One saved application account as kept in a server backup.
 */
public class SPSecIDBindInfo implements Serializable {
    /**
     * Fixed, so serialized copies stay readable across builds while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    public String appid = "";
    public String app_name = "";
    public String icon_name = "";
    public int type = 0;
    public String auth_hint = "";
    public String bind_hint = "";
    public int bind_uname = 0;
    public int bind_passw = 0;
    public String account_name = "";
    public String account_pass = "";
    public String save_time = "";
    public String svr_host = "";
    public int svr_port = 0;
    public String uid = "";
}
