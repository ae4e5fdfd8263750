package com.garvira.sportal.secid;

import java.io.Serializable;

/**
 * One SecID account on this phone: the server, the login name and the authentication domain,
 * plus the policies last received from the server.
 */
public class SPSecIDUID implements Serializable {
    private static final long serialVersionUID = 1L;
    public String svr_host = "";
    public int svr_port = 443;
    public String username = "";
    public String groupId = "";
    public String gateway_username = "";
    /** Login password in secidEncryptBindData form. */
    public String upass = "";
    public boolean otp_offline = false;
    public boolean gesture_enable = false;
    public String retrievePassMethods = "";
    public String authId = "";
    public String authName = "";
    /** Server clock minus phone clock, in seconds. */
    public long offset_time = 0;

    public String displayUsername() {
        if (gateway_username != null && !gateway_username.isEmpty()) {
            return gateway_username;
        }
        return username == null ? "" : username;
    }

    /**
     * Identity of the account: "username@host:port", with "_authId" when authId is set.
     */
    public String key() {
        return key(username, svr_host, svr_port, authId);
    }

    public boolean retrievePassEnable() {
        return retrievePassMethods != null && !retrievePassMethods.isEmpty();
    }

    static String key(String username, String host, int port, String authId) {
        String k = username + "@" + host + ":" + port;
        return (authId == null || authId.isEmpty()) ? k : k + "_" + authId;
    }
}
